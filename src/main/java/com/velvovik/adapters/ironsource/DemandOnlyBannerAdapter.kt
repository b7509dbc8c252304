/*
 * Loads and removes demand-only banners through one adapter object, which is also the SDK banner
 * listener for all of its agents. The adapter creates one private agent per unit id. The agent
 * builds a layout, registers the adapter on it and starts the load. The adapter's callbacks then
 * pass the SDK instance id on to inherited handlers.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError

object DemandOnlyBannerAdapter : DemandOnlyAdapterBase(), ISDemandOnlyBannerListener {

    private class DemandOnlyBannerAgent(unitId: String) : MediationBannerAgent(unitId) {
        private var layout: ISDemandOnlyBannerLayout? = null

        override fun getView(): ISDemandOnlyBannerLayout? {
            return layout
        }

        /**
         * destroyBanner reads the layout through view, so layout is cleared only after it runs, or
         * the SDK banner would never be destroyed.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyBanner()
            layout = null
        }

        init {
            setWaitForPayments(true)
        }

        /**
         * After an impression the banner is destroyed and the agent reports a load failure with
         * code 1001 and a last argument of 0.
         */
        override fun impressionComplete() {
            destroyBanner()
            onAdFailedToLoad("Impression done", 1001, 0)
        }

        private fun destroyBanner() {
            val view = view
            // The banner is skipped unless a layout exists, the adapter still reports this agent
            // as active, the layout has a banner view and it is not already destroyed. Destruction
            // is then done by placement id, not by layout.
            if (view != null && DemandOnlyBannerAdapter.isActive(this)
                && view.bannerView != null && !view.isDestroyed) {
                IronSource.destroyISDemandOnlyBanner(placementId)
            }
        }

        override fun requestAd() {
            // Nothing is requested unless canLoad accepts this agent, and layout is stored only
            // after the load call is made.
            if (DemandOnlyBannerAdapter.canLoad(this)) {
                val activity = findActivity()
                val layout = IronSource.createBannerForDemandOnly(
                    activity,
                    AdapterUtils.getBannerSize(this)
                )
                layout.layoutParams = createLayoutParams()
                // Every layout shares this one adapter as its listener, so results arrive keyed by
                // instance id rather than by agent.
                layout.setBannerDemandOnlyListener(DemandOnlyBannerAdapter)
                IronSource.loadISDemandOnlyBanner(activity, layout, placementId)
                this.layout = layout
            }
        }
    }

    override fun createAgent(unitId: String): MediationAgent {
        return DemandOnlyBannerAgent(unitId)
    }

    override fun onBannerAdLoaded(instanceId: String?) {
        onAdLoaded(instanceId)
    }

    override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        onAdLoadFailed(instanceId, error)
    }

    override fun onBannerAdClicked(instanceId: String?) {
        onAdClicked(instanceId)
    }

    override fun onBannerAdShown(instanceId: String?) {
        onAdShown(instanceId)
    }

    /**
     * Leaving the application produces no event for the agent.
     */
    override fun onBannerAdLeftApplication(instanceId: String?) {
    }
}
