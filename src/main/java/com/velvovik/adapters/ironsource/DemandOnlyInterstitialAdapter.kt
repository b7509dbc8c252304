/*
 * Loads and shows demand-only interstitials through one adapter object, which is the SDK listener
 * for all of its agents. Each private agent loads only when the adapter's canLoad accepts it. It
 * reports a placement the SDK already holds ready as loaded at once, and otherwise starts an SDK
 * load. Showing checks readiness again, hands the SDK the caller's activity and then shows. SDK
 * callbacks carry only an instance id, which the adapter passes to inherited handlers.
 */
package com.velvovik.adapters.ironsource

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.logger.IronSourceError

object DemandOnlyInterstitialAdapter : DemandOnlyAdapterBase(),
    ISDemandOnlyInterstitialListener {

    private class DemandOnlyInterstitialAgent(unitId: String) : MediationAgent(unitId) {
        init {
            setShowWithoutNetwork(false)
        }

        override fun disposeAd() {
            super.disposeAd()
            DemandOnlyInterstitialAdapter.isActive(this)
        }

        override fun requestAd() {
            if (DemandOnlyInterstitialAdapter.canLoad(this)) {
                // A placement that is already ready is reported loaded without another load call.
                if (IronSource.isISDemandOnlyInterstitialReady(placementId)) {
                    onAdLoaded()
                } else {
                    // The adapter is set as the listener before each load and each show, so the
                    // SDK's results come back to it.
                    IronSource.setISDemandOnlyInterstitialListener(DemandOnlyInterstitialAdapter)
                    IronSource.loadISDemandOnlyInterstitial(findActivity(), placementId)
                }
            }
        }

        override fun showAd(activity: Activity) {
            if (IronSource.isISDemandOnlyInterstitialReady(placementId)) {
                // The SDK is given the caller's activity before showing, so the show uses that
                // activity rather than the one found at load time.
                ContextProvider.getInstance().updateActivity(activity)
                IronSource.setISDemandOnlyInterstitialListener(DemandOnlyInterstitialAdapter)
                IronSource.showISDemandOnlyInterstitial(placementId)
            } else {
                // If the placement is not ready, the agent reports not-ready instead of calling
                // show.
                onAdNotReadyToShow()
            }
        }
    }

    override fun createAgent(unitId: String): MediationAgent {
        return DemandOnlyInterstitialAgent(unitId)
    }

    override fun onInterstitialAdReady(instanceId: String?) {
        onAdLoaded(instanceId)
    }

    override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        onAdLoadFailed(instanceId, error)
    }

    override fun onInterstitialAdOpened(instanceId: String?) {
        onAdOpened(instanceId)
    }

    override fun onInterstitialAdClosed(instanceId: String?) {
        onAdClosed(instanceId)
    }

    override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
        onAdShowFailed(instanceId, error)
    }

    override fun onInterstitialAdClicked(instanceId: String?) {
        onAdClicked(instanceId)
    }
}
