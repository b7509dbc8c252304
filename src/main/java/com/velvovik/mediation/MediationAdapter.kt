package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler

/**
 * Joins a network's SDK to the mediation: starts it and creates its agents and bidding units.
 */
abstract class MediationAdapter(val network: String) {
    @Volatile
    var isInitialized = false
        private set
    private val onReady = ArrayList<Runnable>()

    /** Starts the SDK once on the main thread; each [onReady] runs when it reports ready */
    @Synchronized
    fun initialize(info: MediationInfo, onReady: Runnable) {
        if (isInitialized) {
            onReady.run()
            return
        }
        // Only the first waiting caller starts the SDK; later callers queue until onInitialized().
        val first = this.onReady.isEmpty()
        this.onReady.add(onReady)
        if (first) CASHandler.awaitMain(0L) {
            try {
                initMain(info)
            } catch (e: Throwable) {
                android.util.Log.e("CAS.AI", "$network initialization failed", e)
                // A failed start still marks the adapter initialized, so waiting callers are never
                // left stranded.
                onInitialized()
            }
        }
    }

    protected fun onInitialized() {
        val ready = synchronized(this) {
            isInitialized = true
            // Copied and cleared under the lock, then posted to the SDK thread outside it.
            ArrayList(onReady).also { onReady.clear() }
        }
        ready.forEach { CASHandler.post(it) }
    }

    /** Starts the network SDK with the unit's settings and calls onInitialized() when it is ready */
    protected abstract fun initMain(info: MediationInfo)

    @Throws(Exception::class)
    abstract fun initAgent(type: AdType, info: MediationInfo, size: AdSize?): MediationAgent

    open fun initBidding(type: AdType, info: MediationInfo, size: AdSize?): BiddingUnit? = null

    abstract fun getVersionAndVerify(): String
}
