/*
 * Loads a LevelPlay banner and exposes its layout as the agent's view, acting as its own banner
 * and impression-data listener. Only one banner layout may be live across agents. requestAd
 * refuses to load while the weak reference kept by AdapterUtils still points to a layout, and
 * destroyBanner frees that slot only for the agent that owns it. Ad info is set when a load
 * succeeds, and network and identifier are set afterwards through the provider setters. All three
 * are cleared on disposal.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.mediation.MediationBannerAgent
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import java.lang.ref.WeakReference

class LevelPlayBannerAgent(unitId: String) : MediationBannerAgent(unitId),
    LevelPlayBannerListener, AdInfoProvider, ImpressionDataListener {

    private var layout: IronSourceBannerLayout? = null
    private var adInfo: AdInfo? = null
    private var network: String? = null
    private var identifier: String? = null

    override fun getView(): IronSourceBannerLayout? {
        return layout
    }

    /**
     * Until an identifier is set, the base identifier is returned, and the network likewise falls
     * back to "IronSource".
     */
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

    override fun getAdInfo(): AdInfo? {
        return adInfo
    }

    /**
     * destroyBanner reads layout, so it runs before the fields are cleared.
     */
    override fun disposeAd() {
        super.disposeAd()
        destroyBanner()
        layout = null
        adInfo = null
        identifier = null
        network = null
    }

    init {
        setWaitForPayments(true)
    }

    override fun onAdClicked(info: AdInfo?) {
        onAdClicked()
    }

    /**
     * Ad info is stored and impression listening starts before onAdLoaded, so code reached from
     * onAdLoaded can already read the info.
     */
    override fun onAdLoaded(info: AdInfo?) {
        adInfo = info
        IronSource.addImpressionDataListener(this)
        onAdLoaded()
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        AdapterUtils.handleLoadError(this, error)
    }

    override fun onAdScreenPresented(info: AdInfo?) {
    }

    override fun onAdScreenDismissed(info: AdInfo?) {
    }

    override fun onAdLeftApplication(info: AdInfo?) {
    }

    /**
     * A shown banner is destroyed and reported as a load failure with code 1001 and a last
     * argument of 0.
     */
    override fun impressionComplete() {
        destroyBanner()
        onAdFailedToLoad("Impression done", 1001, 0)
    }

    private fun destroyBanner() {
        val layout = layout
        if (layout != null) {
            // Only the agent whose layout holds the shared slot releases it
            val sharedLayoutRef = AdapterUtils.getSharedLayoutRef()
            if (sharedLayoutRef?.get() == layout) {
                AdapterUtils.setSharedLayoutRef(null)
                IronSource.removeImpressionDataListener(this)
                // A layout that is already destroyed is not destroyed a second time.
                if (!layout.isDestroyed)
                    IronSource.destroyBanner(layout)
            }
        }
    }

    override fun requestAd() {
        // Ad info from an earlier load is dropped, so a failed request leaves none behind.
        adInfo = null
        // A single shared banner layout may be alive at a time
        if (AdapterUtils.getSharedLayoutRef()?.get() != null) {
            // Once the previous layout has been garbage collected, the weak reference is empty and
            // the slot counts as free again. While it is held, the request fails with code 0 and a
            // last argument of 5000.
            onAdFailedToLoad("Instance already used", 0, 5000)
            return
        }

        val activity = findActivity()
        val layout = IronSource.createBanner(
            activity,
            AdapterUtils.getBannerSize(this)
        )
        layout.layoutParams = createLayoutParams()
        layout.levelPlayBannerListener = this
        // The slot is claimed before loadBanner, so a second request made during this load is
        // refused.
        AdapterUtils.setSharedLayoutRef(WeakReference(layout))
        IronSource.loadBanner(layout)
        this.layout = layout
    }

    override fun onImpressionSuccess(impressionData: ImpressionData) {
        AdapterUtils.handleImpression(this, impressionData)
    }
}
