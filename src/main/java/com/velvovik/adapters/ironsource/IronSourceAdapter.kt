/*
 * Connects the IronSource SDK to the mediation layer. Initialization registers the three
 * demand-only adapter objects for impression data, then starts the SDK with the AppKey setting.
 * Banner, interstitial and rewarded agents come from the matching demand-only adapter; bidding
 * units are built directly with the format's flag.
 */
package com.velvovik.adapters.ironsource

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.internal.services.ServiceContainer
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.utils.IronSourceUtils

class IronSourceAdapter : MediationAdapter("IronSource") {

    override fun initMain(info: MediationInfo) {
        IronSource.addImpressionDataListener(DemandOnlyBannerAdapter)
        IronSource.addImpressionDataListener(DemandOnlyInterstitialAdapter)
        IronSource.addImpressionDataListener(DemandOnlyRewardedAdapter)
        val context = ServiceContainer.getContextService().context
        // onInitialized runs only from the SDK's completion callback, so the adapter reports ready
        // once the SDK has finished its init.
        IronSource.init(context, info.readSettings().optString("AppKey")) { onInitialized() }
    }

    /**
     * Native and any other format throw IllegalArgumentException instead of returning an agent.
     */
    override fun initAgent(type: AdType, info: MediationInfo, size: AdSize?): MediationAgent = when (type) {
        AdType.Banner -> DemandOnlyBannerAdapter.createAgent(info.identifier)
        AdType.Interstitial -> DemandOnlyInterstitialAdapter.createAgent(info.identifier)
        AdType.Rewarded -> DemandOnlyRewardedAdapter.createAgent(info.identifier)
        else -> throw IllegalArgumentException("IronSource does not support ${type.name}")
    }

    override fun initBidding(type: AdType, info: MediationInfo, size: AdSize?): BiddingUnit =
        IronSourceBiddingUnit(type.toFlag(), info, info.identifier)

    override fun getVersionAndVerify(): String = IronSourceUtils.getSDKVersion()
}
