/*
 * Serves as the shared base for LevelPlay interstitial and rewarded agents. It implements both SDK
 * listener kinds and turns their callbacks into mediation agent events. It keeps the latest ad
 * info for bidding through the provider interface. Network and identifier can be overridden, and
 * otherwise fall back to "IronSource" and the base identifier. Ready stores the info and reports
 * loaded, opened replaces it with the show-time info, and close or show failure stop
 * impression-data listening.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.mediation.MediationAgent
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener

abstract class LevelPlayFullScreenAgent(unitId: String) : MediationAgent(unitId),
    LevelPlayRewardedVideoManualListener, LevelPlayInterstitialListener,
    AdInfoProvider, ImpressionDataListener {

    private var adInfo: AdInfo? = null
    private var network: String? = null
    private var identifier: String? = null

    override fun getAdInfo(): AdInfo? {
        return adInfo
    }

    override fun getIdentifier(): String {
        return identifier ?: super.getIdentifier()
    }

    override fun setIdentifier(value: String?) {
        identifier = value
    }

    override fun getNetwork(): String {
        return network ?: "IronSource"
    }

    override fun setNetwork(value: String?) {
        network = value
    }

    override fun disposeAd() {
        super.disposeAd()
        adInfo = null
        network = null
        identifier = null
    }

    init {
        setWaitForPayments(true)
    }

    override fun onAdReady(info: AdInfo?) {
        adInfo = info
        onAdLoaded()
    }

    /**
     * A reward is reported as completion of the ad, and the placement is not used.
     */
    override fun onAdRewarded(placement: Placement?, info: AdInfo?) {
        onAdCompleted()
    }

    /**
     * Show success is not reported here, because onAdOpened reports the ad as shown.
     */
    override fun onAdShowSucceeded(info: AdInfo?) {
    }

    override fun onAdShowFailed(error: IronSourceError?, info: AdInfo?) {
        IronSource.removeImpressionDataListener(this)
        // A null error gives an Exception with no message.
        onAdFailedToShow(Exception(error?.errorMessage))
    }

    override fun onAdClicked(info: AdInfo?) {
        onAdClicked()
    }

    /**
     * This overload comes from the rewarded manual listener and the one above from the
     * interstitial listener. Both report the same click.
     */
    override fun onAdClicked(placement: Placement?, info: AdInfo?) {
        onAdClicked()
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        AdapterUtils.handleLoadError(this, error)
    }

    override fun onAdOpened(info: AdInfo?) {
        adInfo = info
        onAdShown()
    }

    override fun onAdClosed(info: AdInfo?) {
        IronSource.removeImpressionDataListener(this)
        onAdClosed()
    }

    /**
     * Impression data is handed to AdapterUtils together with this agent.
     */
    override fun onImpressionSuccess(impressionData: ImpressionData) {
        AdapterUtils.handleImpression(this, impressionData)
    }
}
