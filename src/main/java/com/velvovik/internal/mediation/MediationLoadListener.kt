/*
 * Agents report the end of each load request through these two callbacks.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationAgent

interface MediationLoadListener {
    fun onLoaded(agent: MediationAgent)
    fun onFailedToLoad(agent: MediationAgent)
}
