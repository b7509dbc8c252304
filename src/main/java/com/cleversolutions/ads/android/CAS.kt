/*
 * Process-wide singleton giving one shared AdsSettings, one TargetingOptions and a fixed SDK
 * version string; JvmStatic lets Java call them as statics.
 */
package com.cleversolutions.ads.android

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.TargetingOptions

object CAS {
    @JvmStatic
    val settings = AdsSettings()

    @JvmStatic
    val targetingOptions = TargetingOptions()

    @JvmStatic
    fun getSDKVersion() = "3.5.0"
}
