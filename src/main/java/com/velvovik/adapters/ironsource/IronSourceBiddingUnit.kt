/*
 * Makes a bid for one LevelPlay placement. It creates a banner, interstitial or rewarded agent,
 * sends the request floor to the SDK waterfall for that ad type and starts the load. When the
 * agent reports loaded, onLoaded reads the SDK ad info, renames the demand source after the
 * serving network and turns the revenue into a bid price. If no revenue is given, it falls back to
 * an estimate. The floor field carries the request floor from bid to that estimate. initAgent
 * fails with a NullPointerException while agent is null.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingUnit
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.WaterfallConfiguration
import kotlin.math.max

class IronSourceBiddingUnit(type: Int, mediationInfo: MediationInfo, placementId: String)
    : BiddingUnit(type, mediationInfo, placementId) {

    private var floor = 0.0

    override fun bid(request: BidRequest) {
        setDemandSource("IronSource")

        // Type codes 1, 2 and 4 choose the banner, interstitial and rewarded agent. Any other type
        // throws NotImplementedError before anything loads.
        val agent = when (type) {
            1 -> LevelPlayBannerAgent(placementId)
            2 -> InterstitialBidAgent(placementId)
            4 -> RewardedBidAgent(placementId)
            else -> throw NotImplementedError()
        }

        initAgentOnBidRequest(agent)
        setSelfLoadListenerFor(agent)
        floor = request.floor
        // Only a positive floor is sent to the SDK. For example, a floor of 0.5 is set, while 0.0
        // sends an empty configuration.
        val config = if (floor > 0.0) {
            WaterfallConfiguration.builder().setFloor(floor).build()
        } else {
            WaterfallConfiguration.empty()
        }

        IronSource.setWaterfallConfiguration(config, AdapterUtils.getWaterfallKey(type))

        agent.beginRequest()
    }

    override fun initAgent(): MediationAgent {
        return agent!!
    }

    override fun isAdCached(): Boolean {
        // Both the unit and its agent must report a cached ad, and a null agent counts as not
        // cached.
        return super.isAdCached() && (agent?.isAdCached() ?: false)
    }

    override fun onLoaded(agent: MediationAgent) {
        // Callbacks from any agent other than the current one are ignored.
        if (this.agent != agent) return
        val providerAgent = agent as? AdInfoProvider
        val adInfo = providerAgent?.getAdInfo()
        // An agent that is not an AdInfoProvider, or has no ad info, becomes a load failure
        // instead of a bid.
        if (adInfo == null) {
            agent.onAdFailedToLoad("Loaded but ad info is null", 0)
            return
        }

        val adNetwork = adInfo.adNetwork
        setDemandSource(AdapterUtils.toDemandSource(adNetwork))
        // providerAgent cannot be null here, because a null provider gives null adInfo, which
        // returned above. setDemandSource runs first, so the network takes the converted name.
        providerAgent!!.setNetwork(demandSource)
        providerAgent.setIdentifier(adInfo.instanceId)

        val price = adInfo.revenue

        bid = BidResponse(
            if (price != null && price > 0.0) {
                setPriceAccuracy(AdapterUtils.toPriceAccuracy(adInfo.precision))
                price * 1000.0
            } else {
                agent.warning("Loaded with unknown price from ${adInfo.adNetwork} with encrypted CPM ${adInfo.encryptedCPM}")
                setPriceAccuracy(2)
                // Without revenue, accuracy 2 is used. Facebook takes its network eCPM, others
                // take a positive lastPrice or else 0.001, and the floor is a lower bound. With
                // lastPrice 0 and floor 1.2, the bid is max(0.001, 1.2) = 1.2.
                val minCPM = when {
                    demandSource == "Facebook" -> findNetworkECPM("Facebook", type)
                    lastPrice > 0.0 -> lastPrice
                    else -> 0.001
                }
                max(minCPM, floor)
            }
        )

        setExpiredDelay()
        super.onLoaded(agent)
    }
}
