/*
 * Helpers for the IronSource adapter that turn IronSource values into what mediation agents
 * expect. Banner sizes and ad units are picked from integer ids, network names and price precision
 * are normalized, and load errors and impressions are forwarded to an agent's failure and revenue
 * callbacks. It also keeps one process-wide weak reference to a banner layout, read and replaced
 * through its getter and setter.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import java.lang.ref.WeakReference

object AdapterUtils {
    // The one LevelPlay banner layout alive at a time
    @Volatile
    private var sharedLayout: WeakReference<IronSourceBannerLayout>? = null

    fun getSharedLayoutRef(): WeakReference<IronSourceBannerLayout>? = sharedLayout

    /**
     * The volatile write makes a layout stored on one thread visible to readers on others; the
     * weak reference lets the layout be collected once nothing else holds it.
     */
    fun setSharedLayoutRef(ref: WeakReference<IronSourceBannerLayout>?) {
        sharedLayout = ref
    }

    fun getBannerSize(agent: MediationBannerAgent): ISBannerSize = when (agent.sizeId) {
        1 -> ISBannerSize.LARGE
        2 -> ISBannerSize.RECTANGLE
        else -> ISBannerSize.BANNER
    }

    /** The ad unit of the type flag: 1 banner, 2 interstitial, 4 rewarded */
    fun getWaterfallKey(type: Int): IronSource.AD_UNIT = when (type) {
        1 -> IronSource.AD_UNIT.BANNER
        2 -> IronSource.AD_UNIT.INTERSTITIAL
        else -> IronSource.AD_UNIT.REWARDED_VIDEO
    }

    /**
     * "IRONSOURCE" becomes "IronSource" and "unityAds" becomes "UnityAds"; only the first
     * character is changed.
     */
    fun toDemandSource(adNetwork: String?): String? = when {
        adNetwork == null -> null
        adNetwork.equals("ironsource", true) -> "IronSource"
        else -> adNetwork.replaceFirstChar { it.uppercase() }
    }

    fun toPriceAccuracy(precision: String?): Int = when (precision) {
        "BID" -> 1
        "RATE", "RATE_LIMITED" -> 0
        else -> 2
    }

    fun handleLoadError(agent: MediationAgent, error: IronSourceError?) {
        // Only the no-ads error becomes code 3, which AdUtils.errorOf names No Fill; a null error
        // or any other code gives 0, Internal error.
        val code = if (error?.errorCode == IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW) 3 else 0
        agent.onAdFailedToLoad(error?.errorMessage, code)
    }

    /** Pays the impression to [agent] when it is the agent's; an unknown revenue keeps the agent's CPM */
    fun handleImpression(agent: MediationAgent, impressionData: ImpressionData) {
        // Both the instance id and the ad unit must match, so an impression for the same instance
        // in another format is not paid to this agent.
        if (impressionData.instanceId != agent.identifier
            || impressionData.adUnit != getWaterfallKey(agent.adType.toFlag()).toString()) return
        agent.onAdRevenuePaid(
            impressionData.revenue ?: (agent.cpm / 1000.0),
            toPriceAccuracy(impressionData.precision)
        )
    }
}
