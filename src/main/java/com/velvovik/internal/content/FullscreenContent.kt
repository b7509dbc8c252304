/*
 * Shows one fullscreen ad of a placement and routes its close or show failure back through the
 * content base. The static showing field lets only one such show run at a time. show() claims it
 * before handing the agent to the main thread, and release() frees it, detaches the listener and
 * disposes the agent's ad on close or failure. For rewarded placements with no ready agent, the
 * interstitial placement's ready agent may stand in when the settings allow it.
 */
package com.velvovik.internal.content

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.AdUtils
import com.velvovik.internal.mediation.MediationPlacement
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CASHandler

internal class FullscreenContent(
    controller: MediationPlacement,
    callback: AdCallback?
) : AdContentBase(controller) {

    /** 0 shown by the app, 1 on the app's return */
    private var showMode = 0

    init {
        registerCallback(callback)
    }

    fun setShowMode(mode: Int) {
        showMode = mode
    }

    /** Shows the ready ad of the placement, or for rewarded when allowed an interstitial */
    fun show(activity: Activity) {
        var agent = controller.findReadyAgent()
        // The fallback applies only to rewarded placements; with no manager or no ready
        // interstitial, agent stays null and the show fails with code 1001.
        if (agent == null && controller.type == AdType.Rewarded
            && CAS.settings.getAllowInterstitialAdsWhenVideoCostAreLower()
        ) {
            agent = controller.manager?.interstitialMediation?.findReadyAgent()
        }
        when {
            agent == null -> handleShowFailed(null, AdUtils.errorOf(1001))
            // The slot is checked after readiness, so a second show while one is running fails
            // without touching its own ready agent.
            showing != null -> handleShowFailed(null, "Another ad is showing")
            // The ready ad is kept for a show when the network is back
            !agent.isShowWithoutNetwork && !CASHandler.isNetworkConnected() ->
                super.handleShowFailed(agent, AdUtils.errorOf(2))
            else -> {
                showing = this
                agent.setContentListener(this)
                CASHandler.awaitMain(0L) {
                    logEvent(if (showMode == 1) "TryShow on return" else "TryShow", agent)
                    try {
                        agent.showAd(activity)
                    } catch (e: Throwable) {
                        handleShowFailed(agent, e.message ?: e.toString())
                    }
                }
            }
        }
    }

    override fun handleClosed(agent: MediationAgent) {
        release(agent)
        // The delay restarts for any interstitial agent, including one that stood in for a
        // rewarded ad.
        if (agent.adType == AdType.Interstitial) InterstitialDelay.restart()
        super.handleClosed(agent)
    }

    override fun handleShowFailed(agent: MediationAgent?, message: String) {
        if (agent != null) release(agent)
        super.handleShowFailed(agent, message)
    }

    private fun release(agent: MediationAgent) {
        // Only the content that claimed the slot clears it, so a late callback of another content
        // leaves the current show alone.
        if (showing === this) showing = null
        agent.setContentListener(null)
        agent.disposeAd()
    }

    companion object {
        @Volatile
        private var showing: FullscreenContent? = null

        fun getShowingContent() = showing
    }
}
