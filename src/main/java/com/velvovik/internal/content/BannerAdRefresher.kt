/*
 * Binds one banner agent to a weakly held container, moves the agent's view into it and runs a
 * periodic refresh job on a handler. showInContainer attaches the view, creates or resumes the
 * agent and starts the job once; cancel, hideAds and detachFromContainer stop it. Each run checks
 * that the container and banners are still available, counts a tick and asks the container to load
 * a new ad once the count reaches its refresh interval. Agent callbacks are forwarded to the
 * container, and those from other agents are ignored.
 */
package com.velvovik.internal.content

import android.os.Handler
import android.util.Log
import android.view.View
import com.velvovik.internal.AdUtils
import com.velvovik.internal.ContainerHolder
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.bidding.BiddingLogger
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.internal.mediation.MediationLoadListener
import com.velvovik.internal.mediation.MediationPlacement
import com.velvovik.internal.services.ServiceContainer
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.nativead.CASNativeView
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal class BannerAdRefresher(
    val agent: MediationBannerAgent,
    controller: MediationPlacement
) : AdContentBase(controller), CASJob, MediationLoadListener, AdPaidCallback {

    /**
     * Weak reference, so the container may be collected; every callback checks for a cleared
     * reference.
     */
    private val containerRef = ContainerHolder()
    /**
     * The getAndSet guards mean only the first starter posts the job and only one caller tears it
     * down.
     */
    private val refreshing = AtomicBoolean(false)
    private var handler: Handler? = null
    /**
     * Counts run ticks that passed the enabled and paused checks, and is compared with the
     * container's refresh interval.
     */
    @Volatile
    private var refreshCount = 0

    /**
     * Makes this the content, load and revenue listener, so the agent's events reach the callbacks
     * below.
     */
    init {
        agent.setContentListener(this)
        agent.setLoadListener(this)
        registerCallback(this)
    }

    override var thread: Handler?
        get() = handler
        set(value) {
            handler = value
        }

    override val isActive: Boolean
        get() = refreshing.get()

    /**
     * Acts only while the loop runs, so repeated calls do nothing; removeCallbacks drops a pending
     * run.
     */
    override fun cancel() {
        if (refreshing.getAndSet(false)) {
            agent.log("Refresh loop canceled", true)
            handler?.removeCallbacks(this)
            handler = null
        }
    }

    fun setContainer(container: BannerContainer?) {
        containerRef.container = if (container != null) WeakReference(container) else null
    }

    fun showInContainer(container: BannerContainer) {
        try {
            val view = agent.view
                ?: throw NullPointerException("Ad View is Null")
            // The view is already in this container, so only the refresh loop is restarted.
            if (view.parent == container) {
                if (!refreshing.getAndSet(true)) {
                    agent.log("Refresh loop resumed", true)
                    CASHandler.post(DELAY_FIRST_REFRESH_MILLIS, this)
                }
                return
            }

            // A view can have only one parent, so it is detached from any earlier one before being
            // added.
            AdUtils.releaseView(view)

            try {
                container.removeAllViews()
            } catch (e: Throwable) {
                agent.warning("Remove all child: $e")
            }

            // A native ad that arrived before showing is bound now, and the pending slot is
            // cleared so it is bound once.
            if (view is CASNativeView) {
                view.pendingAd?.get()?.let {
                    view.setNativeAd(it)
                    view.pendingAd = null
                }
            }

            view.visibility = View.VISIBLE
            container.addView(view)

            // An agent already shown is only resumed; otherwise it is created, resumed and
            // prepared, and TryShow is logged.
            if (isAgentShown) {
                agent.resume()
                agent.log("Shown ads")
            } else {
                agent.create()
                agent.resume()
                prepareAgent(agent)
                logEvent("TryShow", agent)
            }

            if (!refreshing.getAndSet(true)) {
                agent.log("Refresh loop resumed", true)
                CASHandler.post(DELAY_FIRST_REFRESH_MILLIS, this)
            }
        } catch (e: IllegalStateException) {
            agent.onAdFailedToLoad(e.message, 1001, 1000)
        } catch (e: Throwable) {
            CASHandler.post { reportError(e) }
        }
    }

    fun hideAds(container: BannerContainer) {
        cancel()

        val view = agent.view
        if (view != null && view.visibility != View.GONE) {
            try {
                agent.log("Hidden ads", true)
                agent.pause()
            } catch (e: Throwable) {
                agent.warning("Exception on pause: $e")
            }
            view.visibility = View.GONE
        }

        try {
            container.removeAllViewsInLayout()
        } catch (e: Throwable) {
            agent.warning("Remove all child: $e")
        }

        // For sizeId 2 only: when no ad is loaded and refreshCount has reached a positive
        // interval, e.g. 30 ticks with interval 30, a new ad is loaded while hidden.
        if (agent.sizeId == 2 && agent.refreshable
            && !container.inLoadedState
            && container.refreshInterval > 0
            && container.refreshInterval <= refreshCount
        ) {
            if (ServiceContainer.isDebugMode()) {
                BiddingLogger.log(
                    "BannerView" + container.size,
                    ": Try load new ad on hidden",
                    Log.VERBOSE,
                    "CAS.AI"
                )
            }
            container.tryLoadAd()
        }
    }

    fun detachFromContainer(container: BannerContainer) {
        hideAds(container)
        setContainer(null)
        // Releasing the agent view is posted via CASHandler instead of running inline.
        CASHandler.post {
            releaseAgentView()
        }
    }

    private fun reportError(e: Throwable) {
        requestInternal.onError(agent, e)
        onFailedToLoad(agent)
    }

    private fun releaseAgentView() {
        AdUtils.releaseAgent(agent)
    }

    override fun onClicked() {
        val container = containerRef.container?.get() ?: return
        container.adListener?.onAdViewClicked(container)
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        // Failures from other agents are ignored; this one unregisters the load listener and has
        // the container destroy the view with code 1001.
        if (this.agent != agent) return
        agent.log("The ad has ended, the next ad is loading")
        agent.setLoadListener(null)
        containerRef.container?.get()?.destroyAdViewAndCallError(1001, true)
    }

    override fun onLoaded(agent: MediationAgent) {
        if (this.agent != agent) return
        // A refreshable agent reloading by itself is only logged; otherwise the new content goes
        // to the container, and errors are reported, not thrown.
        if (this.agent.refreshable) {
            agent.log("The ad was refreshed outside of CAS control")
            return
        }
        agent.log("The ad refresh interval has been reset", true)
        try {
            containerRef.container?.get()?.onAdContentReady(agent, requestInternal)
        } catch (e: Throwable) {
            ErrorLogger.reportError(e, "Banner refresh: ", "CAS.AI", e)
        }
    }

    override fun notifyImpression() {
        try {
            agent.impressionComplete()
        } catch (e: Throwable) {
            agent.warning("Impression complete: $e")
        }
    }

    override fun onAdRevenuePaid(ad: AdStatusHandler) {
        val container = containerRef.container?.get() ?: return
        container.adListener?.onAdViewPresented(container, ad)
    }

    override fun run() {
        val container = containerRef.container?.get()
        if (container == null) {
            // Losing the container stops the loop and releases the agent view once, guarded by
            // refreshing.
            if (refreshing.getAndSet(false)) {
                agent.log("Ad banner container lost")
                releaseAgentView()
            }
            return
        }

        if (ServiceContainer.isDisabled()) return

        val manager = container.manager
        // A disabled banner manager ends the loop: the view is destroyed with code 1002 and
        // refreshing is cleared.
        if (manager != null && !manager.isEnabled(AdType.Banner)) {
            agent.log("Refresh ad job canceled: Banner manager is disabled")
            container.destroyAdViewAndCallError(1002, true)
            refreshing.set(false)

            return
        }

        // A paused refresh skips the tick without counting it.
        if (agent.refreshPaused.get()) return

        // For sizes other than 2, e.g. with interval 3, the third counted tick triggers a load if
        // nothing is already loaded.
        refreshCount++

        if (agent.sizeId != 2 && agent.refreshable
            && !container.inLoadedState
            && container.refreshInterval > 0
            && container.refreshInterval <= refreshCount
        ) {
            container.tryLoadAd()
        }
    }

    private companion object {
        /**
         * Delay before the first run after the loop starts.
         */
        const val DELAY_FIRST_REFRESH_MILLIS = 1000
    }

}
