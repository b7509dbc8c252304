/*
 * Holds a fixed snapshot of an ad's status, built from explicit values or copied from another
 * AdStatusHandler, with revenue converted by the current currency rate. The secondary constructors
 * derive revenue from the source's cpm and delegate to the primary one, and getCpm reverses that
 * by multiplying by 1000. Impression depth, lifetime revenue and adapter version are read from
 * ServiceContainer on each call, not stored.
 */
package com.velvovik.internal.content

import com.velvovik.internal.services.ServiceContainer
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType

internal class AdStatusInfo : AdStatusHandler {

    private val adType: AdType
    private val network: String
    private val identifier: String
    private val creativeIdentifier: String?
    private val priceAccuracy: Int
    val revenue: Double
    private val status = ""
    private val error = ""

    constructor(
        adType: AdType,
        network: String,
        identifier: String,
        creativeIdentifier: String?,
        priceAccuracy: Int,
        revenue: Double
    ) {
        this.adType = adType
        this.identifier = identifier
        this.creativeIdentifier = creativeIdentifier
        this.priceAccuracy = priceAccuracy
        // A priceAccuracy of 2 forces revenue to 0.0; otherwise revenue is scaled by the currency
        // rate and rounded to six decimals, e.g. 0.0012345678 at rate 1 becomes 0.001235.
        this.revenue = if (priceAccuracy == 2) {
            0.0
        } else {
            Math.rint(revenue * ServiceContainer.currency.rate * 1e6) / 1e6
        }
        this.network = if (network == "AdMob" && identifier.startsWith('/')) {
            "DSPExchange"
        } else {
            network
        }
    }

    /**
     * Cpm is a price per thousand impressions, so a cpm of 2.5 gives revenue 0.0025 before
     * currency conversion.
     */
    constructor(ad: AdStatusHandler) : this(ad, ad.cpm / 1000.0, ad.priceAccuracy)

    constructor(ad: AdStatusHandler, revenue: Double, priceAccuracy: Int) : this(
        ad.adType,
        ad.network,
        ad.identifier,
        ad.creativeIdentifier,
        priceAccuracy,
        revenue
    )

    override fun getAdType() = adType

    override fun getNetwork() = network

    override fun getIdentifier() = identifier

    override fun getCreativeIdentifier() = creativeIdentifier

    override fun getPriceAccuracy() = priceAccuracy

    override fun isAdCached() = true
    override fun toggleIgnoreMode(){} // No-Operation
    override fun getCpm() = revenue * 1000.0

    override fun getImpressionDepth() = ServiceContainer.impressionCount

    override fun getLifetimeRevenue() = ServiceContainer.totalRevenue / 1e6

    /**
     * A missing adapter, or any exception from the lookup or verification, yields an empty string.
     */
    override fun getVersionInfo() = try {
        ServiceContainer.mediation.getAdapter(network)
            ?.getVersionAndVerify()
            ?: ""
    } catch (e: Throwable) {
        ""
    }

    override fun getStatus() = status

    override fun getError() = error
}
