/*
 * Mediation adapter for cross-promotion ads that configures the shared TargetAdManager and maps
 * formats to promo agents.
 */
package com.velvovik.adapters.promo

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.services.ServiceContainer
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo

class CrossPromoAdapter : MediationAdapter("CrossPromo") {

    override fun initMain(info: MediationInfo) {
        // Context and debug flag are refreshed on every init, while the local cache loads only on
        // the first, guarded by the initialized flag.
        TargetAdManager.contextService = ServiceContainer.getContextService()
        TargetAdManager.debug = CAS.settings.debugMode
        if (!TargetAdManager.initialized) {
            TargetAdManager.initialized = true
            TargetAdManager.loadLocalCache()
        }
        onInitialized()
    }

    /**
     * Interstitial and rewarded share TargetAdAgent, which is told the type; native and any other
     * format throw.
     */
    override fun initAgent(type: AdType, info: MediationInfo, size: AdSize?): MediationAgent = when (type) {
        AdType.Banner -> TargetAdBannerAgent(info, false)
        AdType.Interstitial, AdType.Rewarded -> TargetAdAgent(info, type)
        else -> throw IllegalArgumentException("CrossPromo does not support ${type.name}")
    }

    override fun getVersionAndVerify(): String = CAS.getSDKVersion()
}
