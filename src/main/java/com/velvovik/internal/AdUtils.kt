/*
 * Internal helpers: text for error codes, the storage key of a manager's configuration, a size bit
 * from ad height, and detaching an agent's view and disposing its ad.
 */
package com.velvovik.internal

import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.sdk.base.CASHandler

internal object AdUtils {

    /**
     * Unlisted codes fall through, e.g. 5 gives "Unknown error 5".
     */
    fun errorOf(code: Int) = when (code) {
        0 -> "Internal error"
        2 -> "No internet connection detected"
        3 -> "No Fill"
        6 -> "Invalid configuration"
        1001 -> "Ad are not ready. You need to call Load ads or use one of the automatic cache mode."
        1002 -> "Manager is disabled"
        1004 -> "Reached cap for user"
        2001 -> "Interval between impressions Ad has not yet passed."
        else -> "Unknown error $code"
    }

    /** The name the manager's configuration is stored under */
    fun getCacheKey(manager: MediationInternalEvents) = "cas_config_" + manager.managerID

    /**
     * Only height counts: BANNER's 50 gives 1, LEADERBOARD's 90 gives 2, MEDIUM_RECTANGLE's 250
     * gives 4.
     */
    fun sizeFlag(size: AdSize) = when {
        size.height >= 250 -> 4
        size.height >= 90 -> 2
        else -> 1
    }

    /**
     * A view with no parent, or a parent that is not a ViewGroup, is left as is.
     */
    fun releaseView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /** Removes the agent's view and disposes its ad on the main thread */
    fun releaseAgent(agent: MediationAgent) {
        // The view is detached before disposeAd, so the disposed ad is no longer in the layout.
        CASHandler.awaitMain(0L) {
            (agent as? MediationBannerAgent)?.view?.let { releaseView(it) }
            agent.disposeAd()
        }
    }
}
