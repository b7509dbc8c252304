package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.content.BannerAdRefresher
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import java.lang.ref.WeakReference

/**
 * The banner placement of one size: hands each loaded ad to the container that asked for it.
 */
internal class BannerMediation(
    type: AdType,
    config: RemoteConfig,
    floors: FloatArray,
    size: AdSize
) : MediationPlacement(type, config, floors, size) {

    @Volatile
    private var container: WeakReference<BannerContainer>? = null

    fun onBannersEnabled() {
        container?.get()?.tryLoadAd()
    }

    fun copyWithConfig(config: RemoteConfig, floors: FloatArray): BannerMediation {
        return BannerMediation(type, config, floors, size!!).also {
            it.container = container
            moveStateTo(it)
        }
    }

    /** Loads the next ad for the container: the one it shows is not ready again until reloaded */
    fun load(container: BannerContainer, refresher: BannerAdRefresher?) {
        this.container = WeakReference(container)
        refresher?.let { onAgentUsed(it.agent) }
        load()
    }

    override fun onLoadFinished(agent: MediationAgent?, errorCode: Int) {
        val container = container?.get() ?: return
        if (agent is MediationBannerAgent) {
            onAgentUsed(agent)
            container.onAdContentReady(agent, this)
        } else {
            container.destroyAdViewAndCallError(errorCode, true)
        }
    }
}
