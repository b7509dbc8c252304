package com.velvovik.adapters.ironsource

import com.velvovik.mediation.MediationAgent
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import java.util.concurrent.ConcurrentHashMap

/**
 * One agent at a time per demand-only instance; the SDK's callbacks are routed to it by instance id.
 */
abstract class DemandOnlyAdapterBase : ImpressionDataListener {
    private val agents = ConcurrentHashMap<String, MediationAgent>()

    abstract fun createAgent(unitId: String): MediationAgent

    /** Takes the instance for [agent], or fails its load while another agent uses the instance */
    fun canLoad(agent: MediationAgent): Boolean {
        val current = agents[agent.placementId]
        if (current != null && current !== agent && isBusy(current)) {
            agent.onAdFailedToLoad("Instance already used", 0, 5000)
            return false
        }
        agents[agent.placementId] = agent
        return true
    }

    /** True when [agent] holds its instance; a disposed agent releases it here */
    fun isActive(agent: MediationAgent): Boolean {
        if (agents[agent.placementId] !== agent) return false
        if (!isBusy(agent)) agents.remove(agent.placementId, agent)
        return true
    }

    // Loading or holding a loaded ad
    private fun isBusy(agent: MediationAgent) = agent.isAdCached() || agent.status == "Loading"

    private fun find(instanceId: String?) = instanceId?.let { agents[it] }

    fun onAdLoaded(instanceId: String?) { find(instanceId)?.onAdLoaded() }

    fun onAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        find(instanceId)?.let { AdapterUtils.handleLoadError(it, error) }
    }

    fun onAdOpened(instanceId: String?) { find(instanceId)?.onAdShown() }

    fun onAdShown(instanceId: String?) { find(instanceId)?.onAdShown() }

    fun onAdClosed(instanceId: String?) { find(instanceId)?.onAdClosed() }

    fun onAdShowFailed(instanceId: String?, error: IronSourceError?) {
        find(instanceId)?.onAdFailedToShow(Exception(error?.errorMessage))
    }

    fun onAdClicked(instanceId: String?) { find(instanceId)?.onAdClicked() }

    fun onAdRewarded(instanceId: String?) { find(instanceId)?.onAdCompleted() }

    override fun onImpressionSuccess(impressionData: ImpressionData) {
        find(impressionData.instanceId)?.let { AdapterUtils.handleImpression(it, impressionData) }
    }
}
