/*
 * Relays a placement's show events from its mediation agent to the app's callback, posting every
 * app callback to the main thread, while logEvent records each event on the agent and passes it to
 * the placement. An impression is counted at most once per instance: right away when an agent is
 * shown, or, for agents whose network reports revenue later, when handlePaid arrives. Counting it
 * adds its revenue to the shared totals and calls the revenue callback only when the app's
 * callback implements AdPaidCallback.
 */
package com.velvovik.internal.content

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPaidCallback
import com.velvovik.internal.mediation.MediationPlacement
import com.velvovik.internal.mediation.MediationRequestBase
import com.velvovik.internal.services.ServiceContainer
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CASHandler

/**
 * The shown ad of a placement: hears its agent's show events and tells the app's callback on the main thread.
 */
internal abstract class AdContentBase(val controller: MediationPlacement) {

    val requestInternal: MediationRequestBase
        get() = controller

    /**
     * Set by both prepareAgent and handleShown and never cleared here.
     */
    @Volatile
    var isAgentShown = false
        private set

    @Volatile
    private var callback: AdCallback? = null

    /**
     * Guards onImpression so a later handleShown or handlePaid cannot count the same content
     * twice.
     */
    @Volatile
    private var impressionDone = false

    fun registerCallback(callback: AdCallback?) {
        this.callback = callback
    }

    /** The agent is on screen: the impression counts now unless its network reports the revenue */
    fun prepareAgent(agent: MediationAgent) {
        isAgentShown = true
        agent.setContentListener(this)
        if (!agent.isWaitForPayments) onImpression(agent)
    }

    fun logEvent(event: String, agent: MediationAgent) {
        agent.log(event)
        controller.onShowEvent(agent, event)
    }

    open fun onClicked() {
        callback?.onClicked()
    }

    open fun notifyImpression() {}

    fun handleShown(agent: MediationAgent) {
        isAgentShown = true
        logEvent("Shown", agent)
        val info = AdStatusInfo(agent)
        CASHandler.awaitMain(0L) { callback?.onShown(info) }
        if (!agent.isWaitForPayments) onImpression(agent)
    }

    /**
     * Counts the impression even for agents that wait for payments; it does nothing if the
     * impression was already counted.
     */
    fun handlePaid(agent: MediationAgent) {
        onImpression(agent)
    }

    fun handleClicked(agent: MediationAgent) {
        logEvent("Clicked", agent)
        CASHandler.awaitMain(0L) { onClicked() }
    }

    open fun handleCompleted(agent: MediationAgent) {
        logEvent("Completed", agent)
        CASHandler.awaitMain(0L) { callback?.onComplete() }
    }

    open fun handleClosed(agent: MediationAgent) {
        logEvent("Closed", agent)
        CASHandler.awaitMain(0L) { callback?.onClosed() }
    }

    /**
     * The agent may be null when the failure happens before any agent is shown; then only the app
     * is told.
     */
    open fun handleShowFailed(agent: MediationAgent?, message: String) {
        agent?.let { logEvent("ShowFailed: $message", it) }
        CASHandler.awaitMain(0L) { callback?.onShowFailed(message) }
    }

    private fun onImpression(agent: MediationAgent) {
        if (impressionDone) return
        impressionDone = true
        val info = AdStatusInfo(agent)
        ServiceContainer.onImpression(info.revenue)
        logEvent("Impression", agent)
        CASHandler.awaitMain(0L) { (callback as? AdPaidCallback)?.onAdRevenuePaid(info) }
        notifyImpression()
    }
}
