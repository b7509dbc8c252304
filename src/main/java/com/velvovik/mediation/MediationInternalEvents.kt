/*
 * Exposes a manager to mediation code: onAdLoadEvent holds the load listeners, a debug Handler is
 * set per ad type and size to take units' load and show events, and getData reads data by type,
 * size and a loaded flag.
 */
package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.sdk.base.CASEvent

interface MediationInternalEvents {
    val managerID: String

    fun isDemoAdMode(): Boolean

    /** Listeners implement AdLoadCallback */
    val onAdLoadEvent: CASEvent<Any>

    fun getData(type: AdType, loaded: Boolean, size: AdSize?): List<Any>?

    fun setHandler(handler: Handler?, type: AdType, size: AdSize?)

    /** Debug handler of a placement */
    interface Handler {
        fun onLoadEvent(unit: MediationUnit, error: String?)
        fun onShowEvent(unit: MediationUnit, event: String)
    }
}
