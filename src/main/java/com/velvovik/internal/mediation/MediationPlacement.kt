/*
 * Turns the config's units of one ad type into bidding units and waterfall agents, then loads. The
 * bidders that can bid hold an auction, finishAuction turns the best bid into an agent, and
 * runWaterfall queues it with the other agents to be requested one at a time. Only the answer of
 * the agent in flight, current, moves the waterfall on, while any agent that loads is kept for
 * findReadyAgent. The auction token, the loading flag and the queue keep one load running per
 * placement, and onLoadFinished tells the manager's load listeners on the main thread.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.internal.AdUtils
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.ServiceContainer
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The units of one ad type from the config: bidding units bid first, the best bid wins,
 * then agents load in descending cpm until one has an ad. Runs on the SDK thread.
 */
internal open class MediationPlacement(
    val type: AdType,
    protected val config: RemoteConfig,
    protected val floors: FloatArray,
    val size: AdSize?
) : MediationRequestBase(), MediationLoadListener {

    var manager: MediationManagerImpl? = null
        private set
    @Volatile
    private var handler: MediationInternalEvents.Handler? = null
    private var units: List<MediationUnit>? = null
    private val bidFloors = HashMap<BiddingUnit, Double>()
    /**
     * Copy-on-write, so findReadyAgent iterates a snapshot while loads add and remove agents.
     */
    private val loadedAgents = CopyOnWriteArrayList<MediationAgent>()
    private var queue = ArrayDeque<MediationAgent>()
    private var current: MediationAgent? = null
    /**
     * Identifies the running auction; null when none, so results and timeouts of an earlier
     * auction are ignored.
     */
    private var auction: Any? = null
    /**
     * True from the start of an auction until the waterfall ends, so repeated load calls do
     * nothing meanwhile.
     */
    private var loading = false
    /**
     * Set by every load call and never cleared here, so moveStateTo makes the replacement load
     * too.
     */
    private var loadRequested = false

    class UnitChain(private val units: List<MediationUnit>) {
        fun getRequestUnits() = units
        fun getLoadedUnits() = units
    }

    fun attach(manager: MediationManagerImpl) {
        this.manager = manager
    }

    fun setHandler(handler: MediationInternalEvents.Handler?) {
        this.handler = handler
    }

    fun getRequestChain() = UnitChain(createUnits())

    fun getLoadedChain() = UnitChain(loadedAgents.toList())

    /**
     * Ready only while the type is enabled and some loaded agent still has its ad cached.
     */
    fun isAdReady(manager: MediationManagerImpl) = manager.isEnabled(type) && findReadyAgent() != null

    fun findReadyAgent(): MediationAgent? = loadedAgents.firstOrNull { it.isAdCached() }

    fun onEnabled() = load()

    fun withConfig(config: RemoteConfig, floors: FloatArray): MediationPlacement {
        // The new placement builds its units from the new config; loaded agents, bids and the
        // queue stay behind.
        return MediationPlacement(type, config, floors, size).also { moveStateTo(it) }
    }

    protected fun moveStateTo(placement: MediationPlacement) {
        placement.manager = manager
        placement.handler = handler
        if (loadRequested) CASHandler.post { placement.load() }
    }

    override fun prepareUnit(unit: MediationUnit) {
        super.prepareUnit(unit)
        if (unit is MediationAgent) {
            unit.adType = type
            if (unit is MediationBannerAgent && size != null) unit.size = size
            unit.setLoadListener(this)
        }
    }

    fun onShowEvent(unit: MediationUnit, event: String) {
        handler?.onShowEvent(unit, event)
    }

    private fun createUnits(): List<MediationUnit> {
        // Units are built once per placement and reused by every later load.
        units?.let { return it }
        val list = ArrayList<MediationUnit>()
        for ((index, info) in config.units.withIndex()) {
            // Example: floors [1.5, 0] with three units builds unit 0 only; unit 1 has floor 0 and
            // unit 2 has none, so both are skipped.
            val floor = floors.getOrNull(index) ?: 0f
            if (floor <= 0f) continue
            val adapter = ServiceContainer.mediation.getAdapter(info.network) ?: continue
            try {
                if (info.isBidding) {
                    val unit = adapter.initBidding(type, info, size) ?: continue
                    // Evaluated when called, so it sees the finished list: the highest cpm among
                    // this list's agents of the given network, or 0.
                    unit.networkECPM = { network ->
                        list.filter { it is MediationAgent && it.network == network }
                            .maxOfOrNull { it.cpm } ?: 0.0
                    }
                    bidFloors[unit] = floor.toDouble()
                    list.add(unit)
                } else {
                    val agent = adapter.initAgent(type, info, size)
                    agent.networkInfo = info
                    agent.setCpm(floor.toDouble())
                    prepareUnit(agent)
                    list.add(agent)
                }
            } catch (e: Throwable) {
                // A unit whose adapter throws is left out; the rest are still built.
                Log.w("CAS.AI", "$type unit $info is not created: $e")
            }
        }
        list.sortWith(waterfallOrder)
        units = list
        return list
    }

    fun load() {
        loadRequested = true
        val manager = manager ?: return
        // Loads once the configuration is applied
        if (!manager.isInitialized()) return
        if (!manager.isEnabled(type)) {
            onLoadFinished(null, 1002)
            return
        }
        if (loading) return
        // An agent still cached from an earlier load is reported without any network request.
        val ready = findReadyAgent()
        if (ready != null) {
            onLoadFinished(ready, 0)
            return
        }
        loading = true
        startAuction()
    }

    private fun startAuction() {
        // Bidders that cannot bid now are left out of this auction.
        val bidders = createUnits().filterIsInstance<BiddingUnit>().filter { it.canBid() }
        if (bidders.isEmpty()) {
            runWaterfall(null)
            return
        }
        val token = Any()
        auction = token
        // Counts bidders that have not answered yet; the last answer finishes the auction if it is
        // still the running one.
        var waiting = bidders.size
        val context = ServiceContainer.getContextService().context
        for (unit in bidders) {
            unit.bid = null
            unit.onBidResult = {
                if (--waiting == 0 && auction === token) finishAuction(bidders)
            }
            try {
                OpenRtbBidRequest(context, size).bidUnit(unit, bidFloors[unit] ?: 0.0)
            } catch (e: Throwable) {
                unit.onBidRequestFailed(e.toString())
            }
        }
        // The request's tmax
        CASHandler.post(2000) {
            // Example: with three bidders and one silent, this finishes with the two bids in; if
            // all answered first, auction is already null.
            if (auction === token) finishAuction(bidders)
        }
    }

    private fun finishAuction(bidders: List<BiddingUnit>) {
        // Cleared first so the timeout or a late answer cannot finish the same auction again.
        auction = null
        // The highest cpm among bidders that hold a bid; null when none bid.
        val winner = bidders.filter { it.bid != null }.maxByOrNull { it.cpm }
        for (unit in bidders) {
            unit.onBidResult = null
            handler?.onLoadEvent(unit, if (unit.bid == null) unit.error else null)
            if (unit !== winner) unit.sendNotice(AuctionNotice(false, winner?.cpm ?: 0.0))
        }
        var agent: MediationAgent? = null
        if (winner != null) {
            val price = winner.cpm
            winner.sendNotice(AuctionNotice(true, price))
            try {
                agent = winner.initAgent()
                agent.networkInfo = winner.networkInfo
                agent.setCpm(price)
                agent.priceAccuracy = winner.priceAccuracy
                prepareUnit(agent)
                // An agent that loaded to bid is ready
                if (agent.isAdCached()) loadedAgents.add(agent)
            } catch (e: Throwable) {
                Log.w("CAS.AI", "$type agent of $winner is not created: $e")
            }
        }
        runWaterfall(agent)
    }

    private fun runWaterfall(winner: MediationAgent?) {
        val agents = createUnits().filterIsInstance<MediationAgent>().toMutableList()
        if (winner != null) agents.add(winner)
        // Example: agents at 2.0 and 1.5 and a winner at 1.8 are tried 2.0, 1.8, 1.5.
        agents.sortWith(waterfallOrder)
        queue = ArrayDeque(agents)
        requestNext(3)
    }

    private fun requestNext(errorCode: Int) {
        while (true) {
            val agent = queue.removeFirstOrNull()
            if (agent == null) {
                loading = false
                onLoadFinished(null, errorCode)
                return
            }
            // An agent that loaded earlier and still has its ad ends the waterfall without a new
            // request.
            if (agent in loadedAgents && agent.isAdCached()) {
                onLoaded(agent)
                return
            }
            if (!agent.canRequest()) continue
            current = agent
            prepareUnit(agent)
            agent.beginRequest()
            return
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        // Every load is kept for findReadyAgent, even one that arrives while another agent is in
        // flight.
        if (agent !in loadedAgents) loadedAgents.add(agent)
        // Only the agent in flight, or any agent when none is, ends the load.
        if (agent !== current && current != null) return
        current = null
        queue.clear()
        loading = false
        handler?.onLoadEvent(agent, null)
        onLoadFinished(agent, 0)
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        loadedAgents.remove(agent)
        if (agent !== current) return
        current = null
        handler?.onLoadEvent(agent, agent.error)
        // Code 2 from the failed agent is passed on and any other becomes 3, so an exhausted
        // waterfall reports the last agent's code.
        requestNext(if (agent.errorCode == 2) 2 else 3)
    }

    /** The result of a load: the ready agent, or null with the error code */
    protected open fun onLoadFinished(agent: MediationAgent?, errorCode: Int) {
        val manager = manager ?: return
        CASHandler.awaitMain(0L) {
            var node = manager.onAdLoadEvent.root
            while (node != null) {
                val listener = node.value as? AdLoadCallback
                if (agent != null) listener?.onAdLoaded(type)
                else listener?.onAdFailedToLoad(type, AdUtils.errorOf(errorCode))
                node = node.next
            }
        }
    }

    /** The agent's ad is taken by a container or closed */
    fun onAgentUsed(agent: MediationAgent) {
        loadedAgents.remove(agent)
    }

    private companion object {
        /**
         * Agents marked isFooterECPM sort after all others, since false sorts before true; within
         * each group higher cpm comes first.
         */
        val waterfallOrder = compareBy<MediationUnit>({ it is MediationAgent && it.isFooterECPM }, { -it.cpm })
    }
}
