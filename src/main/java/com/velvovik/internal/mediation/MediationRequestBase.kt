/*
 * Remembers the last unit passed to prepareUnit; onError logs an unexpected failure and fails the
 * agent's load with code 0.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.ErrorLogger
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationUnit

/**
 * A request made for one unit at a time.
 */
internal open class MediationRequestBase {
    @Volatile
    private var unit: MediationUnit? = null

    fun getMediationUnit(): MediationUnit? = unit

    open fun prepareUnit(unit: MediationUnit) {
        this.unit = unit
    }

    open fun onError(agent: MediationAgent, e: Throwable) {
        ErrorLogger.reportError(e, "$agent: ", "CAS.AI", e)
        agent.onAdFailedToLoad(e.toString(), 0)
    }
}
