/*
 * Keeps one bidder's state for a placement. A bid arrives through processPOSTRequest or a
 * subclass's own [bid]. Failures go through onRequestFailed. Each outcome reaches onBidResult at
 * most once, because reportResult clears the listener before posting it to the SDK thread, so a
 * caller must set it again before the next bid. After a win, initAgentOnBidRequest attaches an
 * agent, and that agent's load results are reported the same way. isAdCached depends on the expiry
 * time, and canBid depends on the retry time left by the last failure.
 */
package com.velvovik.mediation.bidding

import android.os.SystemClock
import android.util.Log
import com.cleversolutions.ads.AdType
import com.velvovik.internal.HttpHelper
import com.velvovik.internal.mediation.MediationLoadListener
import com.velvovik.internal.services.ServiceContainer
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASHandler
import org.json.JSONObject

/**
 * A unit that bids for the placement before its agent loads.
 */
abstract class BiddingUnit(
    val type: Int,
    val networkInfo: MediationInfo,
    val placementId: String
) : MediationUnit(), MediationLoadListener {

    /**
     * Set only by initAgentOnBidRequest. onLoaded and onFailedToLoad ignore every agent other than
     * this one.
     */
    var agent: MediationAgent? = null
        private set

    /**
     * processPOSTRequest writes this from an I/O pool thread, and other threads read it.
     */
    @Volatile
    var bid: BidResponse? = null

    /**
     * Starts as the network name. Calling setDemandSource(null) restores that name.
     */
    private var source = networkInfo.network
    val demandSource: String
        get() = source

    /**
     * Stays 1 until setPriceAccuracy changes it.
     */
    private var accuracy = 1
    val priceAccuracy: Int
        get() = accuracy

    var lastPrice = 0.0
        private set
    var auctionId = ""
    var isFloorApplied = false
    var error = ""
        private set

    /**
     * 0 means the bid has no expiry, so isAdCached accepts the bid until setExpiredDelay runs.
     */
    private var expiresAt = 0L
    /**
     * With 0, canBid passes at once. With Long.MAX_VALUE it never passes.
     */
    private var retryAt = 0L

    /** Told once of each bid's result: [bid] is null when it failed */
    internal var onBidResult: ((BiddingUnit) -> Unit)? = null

    /** The network ECPM by name, from the other units of the placement */
    internal var networkECPM: ((String) -> Double)? = null

    abstract fun bid(request: BidRequest)

    /** The agent that loads the won bid */
    abstract fun initAgent(): MediationAgent

    open val adMarkup: String?
        get() = null

    override val cpm: Double
        get() = bid?.price ?: 0.0

    /**
     * Example: a bid stored at elapsed time 10_000 with setExpiredDelay stays cached until
     * 1_810_000.
     */
    override fun isAdCached(): Boolean {
        return bid != null && (expiresAt == 0L || SystemClock.elapsedRealtime() < expiresAt)
    }

    fun canBid() = SystemClock.elapsedRealtime() >= retryAt

    fun isDemo() = ServiceContainer.isDemoMode()

    fun setDemandSource(value: String?) {
        source = value ?: networkInfo.network
    }

    fun setPriceAccuracy(value: Int) {
        accuracy = value
    }

    fun initAgentOnBidRequest(agent: MediationAgent) {
        agent.networkInfo = networkInfo
        // first throws if no AdType has a flag equal to [type].
        agent.adType = AdType.entries.first { it.toFlag() == type }
        this.agent = agent
    }

    fun setSelfLoadListenerFor(agent: MediationAgent) {
        agent.setLoadListener(this)
    }

    /** The bid expires after 30 minutes */
    fun setExpiredDelay() {
        expiresAt = SystemClock.elapsedRealtime() + 30 * 60_000L
    }

    fun findNetworkECPM(network: String, type: Int): Double {
        return networkECPM?.invoke(network) ?: 0.0
    }

    override fun onLoaded(agent: MediationAgent) {
        if (this.agent != agent) return
        reportResult()
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        if (this.agent != agent) return
        // A load failure gives a retry delay of 0, so canBid is true again right away.
        onRequestFailed(agent.error, agent.errorCode, 0)
    }

    /** [retryDelayMillis] before the next bid, negative for none this session */
    fun onRequestFailed(message: String, code: Int, retryDelayMillis: Int) {
        bid = null
        error = "$message ($code)"
        // Example: a delay of 5000 at elapsed 20_000 sets retryAt to 25_000. A delay of -1 blocks
        // canBid for as long as the process runs.
        retryAt = if (retryDelayMillis < 0) Long.MAX_VALUE
        else SystemClock.elapsedRealtime() + retryDelayMillis
        Log.d("CAS.AI", "Bid of $demandSource $placementId failed: $error")
        reportResult()
    }

    fun onBidRequestFailed(message: String) {
        onRequestFailed(message, 3, 0)
    }

    private fun reportResult() {
        // The listener is taken and cleared before it is posted, so a second result for the same
        // request is dropped.
        val listener = onBidResult ?: return
        onBidResult = null
        CASHandler.runOnSdkThread { listener(this) }
    }

    fun processGETRequest(url: String) {
        // Fire and forget: the response is ignored, and errors are only logged.
        CASHandler.postIO {
            try {
                HttpHelper.request(url, null)
            } catch (e: Throwable) {
                Log.w("CAS.AI", "Request $url failed: $e")
            }
        }
    }

    /** Posts the bid request: an OpenRTB answer is the bid, 204 or an empty answer is no bid */
    fun processPOSTRequest(url: String, body: String) {
        CASHandler.postIO {
            try {
                val (code, answer) = HttpHelper.request(url, body)
                // Only a 200 with a non-blank body is parsed. A body that is not JSON throws and
                // ends in the catch with code 2.
                val response = if (code == 200 && answer.isNotBlank())
                    BidResponse.fromOpenRtb(JSONObject(answer)) else null
                if (response == null) {
                    // Example: a 200 without seatbid gives "No bid", and a 500 gives "Server error
                    // 500". Both use code 3.
                    onBidRequestFailed(if (code == 200 || code == 204) "No bid" else "Server error $code")
                } else {
                    bid = response
                    // The 30-minute lifetime starts when the response arrives, not when the
                    // request was sent.
                    setExpiredDelay()
                    reportResult()
                }
            } catch (e: Throwable) {
                onRequestFailed(e.toString(), 2, 0)
            }
        }
    }

    /**
     * A win records the price and keeps the bid for loading. A loss drops the bid, so cpm becomes
     * 0 and isAdCached becomes false.
     */
    open fun sendNotice(notice: AuctionNotice) {
        if (notice.isWon) {
            lastPrice = notice.price
        } else {
            bid = null
        }
    }

    override fun toString() = "$demandSource:$placementId"
}
