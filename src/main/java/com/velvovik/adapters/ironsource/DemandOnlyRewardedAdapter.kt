/*
 * Loads and shows demand-only rewarded videos through one adapter object, which is the SDK
 * listener for all of its agents. Each private agent loads only when the adapter's canLoad accepts
 * it. A placement the SDK reports as available counts as loaded at once, and otherwise an SDK load
 * is started. Showing checks availability again, hands the SDK the caller's activity and shows.
 * Every callback, including the reward, passes the SDK instance id to an inherited handler.
 */
package com.velvovik.adapters.ironsource

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

object DemandOnlyRewardedAdapter : DemandOnlyAdapterBase(), ISDemandOnlyRewardedVideoListener {

    private class DemandOnlyRewardedAgent(unitId: String) : MediationAgent(unitId) {
        init {
            setShowWithoutNetwork(false)
        }

        override fun disposeAd() {
            super.disposeAd()
            DemandOnlyRewardedAdapter.isActive(this)
        }

        override fun requestAd() {
            if (DemandOnlyRewardedAdapter.canLoad(this)) {
                // An available video is reported loaded without another load call.
                if (IronSource.isISDemandOnlyRewardedVideoAvailable(placementId)) {
                    onAdLoaded()
                } else {
                    // The adapter is set as the listener before each load and each show, so
                    // results come back to it.
                    IronSource.setISDemandOnlyRewardedVideoListener(DemandOnlyRewardedAdapter)
                    IronSource.loadISDemandOnlyRewardedVideo(findActivity(), placementId)
                }
            }
        }

        override fun showAd(activity: Activity) {
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(placementId)) {
                // Setting the caller's activity first makes the SDK present on that activity.
                ContextProvider.getInstance().updateActivity(activity)
                IronSource.setISDemandOnlyRewardedVideoListener(DemandOnlyRewardedAdapter)
                IronSource.showISDemandOnlyRewardedVideo(placementId)
            } else {
                // If no video is available, the agent reports not-ready instead of calling show.
                onAdNotReadyToShow()
            }
        }
    }

    override fun createAgent(unitId: String): MediationAgent {
        return DemandOnlyRewardedAgent(unitId)
    }

    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
        onAdLoaded(instanceId)
    }

    override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        onAdLoadFailed(instanceId, error)
    }

    override fun onRewardedVideoAdOpened(instanceId: String?) {
        onAdOpened(instanceId)
    }

    override fun onRewardedVideoAdClosed(instanceId: String?) {
        onAdClosed(instanceId)
    }

    override fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?) {
        onAdShowFailed(instanceId, error)
    }

    override fun onRewardedVideoAdClicked(instanceId: String?) {
        onAdClicked(instanceId)
    }

    /**
     * The reward event is forwarded by instance id like the others.
     */
    override fun onRewardedVideoAdRewarded(instanceId: String?) {
        onAdRewarded(instanceId)
    }
}
