package com.velvovik.mediation

/**
 * A unit of a placement's waterfall: an agent that loads ads, or a bidding unit.
 */
abstract class MediationUnit {
    abstract val cpm: Double

    abstract fun isAdCached(): Boolean
}
