/*
 * Loads and shows an IronSource LevelPlay rewarded video for a bidding unit, with SDK callbacks
 * routed to this agent.
 */
package com.velvovik.adapters.ironsource

import android.app.Activity
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource

class RewardedBidAgent(unitId: String) : LevelPlayFullScreenAgent(unitId) {

    /**
     * The manual rewarded listener is set before each load, so load results reach this agent and
     * not one set earlier.
     */
    override fun requestAd() {
        IronSource.setLevelPlayRewardedVideoManualListener(this)
        IronSource.loadRewardedVideo()
    }

    override fun showAd(activity: Activity) {
        // Without an available video the agent reports not ready and nothing is shown.
        if (IronSource.isRewardedVideoAvailable()) {
            ContextProvider.getInstance().updateActivity(activity)
            IronSource.setLevelPlayRewardedVideoManualListener(this)
            IronSource.addImpressionDataListener(this)
            IronSource.showRewardedVideo()
        } else {
            onAdNotReadyToShow()
        }
    }
}
