/*
 * Asks the manager for a banner on the SDK thread. When an ad arrives, it swaps in a
 * BannerAdRefresher on the main thread, and that refresher shows the agent in this view.
 * Visibility changes show or hide the refresher's ad, and detaching from the window drops it, so
 * the next load starts a new refresher. inLoadedState runs from tryLoadAd until the load ends in
 * onAdContentReady or destroyAdViewAndCallError.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.velvovik.internal.AdUtils
import com.velvovik.internal.content.BannerAdRefresher
import com.velvovik.internal.mediation.MediationPlacement
import com.velvovik.internal.mediation.MediationRequestBase
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler

/**
 * The view the app adds to show banner ads of one size.
 */
class BannerContainer(
    context: Context,
    var manager: MediationManager?,
    var size: AdSize = AdSize.BANNER
) : FrameLayout(context) {

    var adListener: AdViewListener? = null

    /** Seconds each ad is shown before the next one loads, 0 to keep it */
    var refreshInterval = 30

    /** True while an ad is loading */
    @Volatile
    var inLoadedState = false
        private set

    private var refresher: BannerAdRefresher? = null

    fun tryLoadAd() {
        // A manager of any other type makes this a no-op, leaving inLoadedState unchanged.
        val manager = manager as? MediationManagerImpl ?: return
        inLoadedState = true
        // Passes the refresher that is showing, or null on the first load.
        CASHandler.post { manager.loadBanner(this, refresher) }
    }

    internal fun onAdContentReady(agent: MediationAgent, request: MediationRequestBase) {
        CASHandler.awaitMain(0L) {
            val current = refresher
            // The same agent that cannot refresh is shown again; a refreshable agent, even the
            // same one, gets a fresh refresher.
            if (current?.agent === agent && !agent.refreshable) {
                current.showInContainer(this)
            } else {
                if (current?.agent === agent) current.cancel() else current?.detachFromContainer(this)
                val next = BannerAdRefresher(agent as MediationBannerAgent, request as MediationPlacement)
                refresher = next
                next.setContainer(this)
                // A container not on screen keeps the new refresher until onVisibilityChanged
                // shows it.
                if (isShown) next.showInContainer(this)
            }
            inLoadedState = false
            adListener?.onAdViewLoaded(this)
        }
    }

    fun destroyAdViewAndCallError(code: Int, report: Boolean) {
        CASHandler.awaitMain(0L) {
            inLoadedState = false
            refresher?.detachFromContainer(this)
            refresher = null
            // With report false the ad is removed silently.
            if (report) adListener?.onAdViewFailed(this, AdUtils.errorOf(code))
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        val refresher = refresher ?: return
        if (isShown) refresher.showInContainer(this) else refresher.hideAds(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        refresher?.detachFromContainer(this)
        refresher = null
    }
}
