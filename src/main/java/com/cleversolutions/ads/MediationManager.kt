/*
 * Controls one ad manager: per-format enable switches, load, ready check and show for interstitial
 * and rewarded ads, plus app-return ads that report through a callback.
 */
package com.cleversolutions.ads

import android.app.Activity

interface MediationManager {
    var lastPageAdContent: LastPageAdContent?

    fun isEnabled(type: AdType): Boolean
    fun setEnabled(type: AdType, enabled: Boolean)

    fun loadInterstitial()
    fun isInterstitialReady(): Boolean
    fun showInterstitial(activity: Activity, callback: AdCallback?)

    fun loadRewardedAd()
    fun isRewardedAdReady(): Boolean
    fun showRewardedAd(activity: Activity, callback: AdCallback?)

    fun isFullscreenAdVisible(): Boolean

    fun enableAppReturnAds(callback: AdCallback)
    fun disableAppReturnAds()
    fun skipNextAppReturnAds()
}
