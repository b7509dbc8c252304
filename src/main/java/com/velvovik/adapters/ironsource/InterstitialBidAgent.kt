/*
 * Loads and shows an IronSource LevelPlay interstitial for a bidding unit, with SDK callbacks
 * routed to this agent.
 */
package com.velvovik.adapters.ironsource

import android.app.Activity
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource

class InterstitialBidAgent(unitId: String) : LevelPlayFullScreenAgent(unitId) {

    /**
     * The SDK's interstitial listener is replaced before each load, so load callbacks reach this
     * agent rather than whichever agent set it last.
     */
    override fun requestAd() {
        IronSource.setLevelPlayInterstitialListener(this)
        IronSource.loadInterstitial()
    }

    override fun showAd(activity: Activity) {
        // When the SDK has no interstitial ready, not-ready is reported instead of showing.
        if (IronSource.isInterstitialReady()) {
            ContextProvider.getInstance().updateActivity(activity)
            IronSource.setLevelPlayInterstitialListener(this)
            IronSource.addImpressionDataListener(this)
            IronSource.showInterstitial()
        } else {
            onAdNotReadyToShow()
        }
    }
}
