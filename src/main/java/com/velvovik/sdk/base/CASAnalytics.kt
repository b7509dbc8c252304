package com.velvovik.sdk.base

import android.os.Bundle

object CASAnalytics {
    const val eventNameForCrossPromo = "CAS_CrossPromo"

    /** Receives the SDK's analytics events when the app sets it */
    fun interface Handler {
        fun log(eventName: String, content: Bundle)
    }

    /**
     * Read on every event, so a change takes effect from the next event.
     */
    @JvmStatic
    @Volatile
    var handler: Handler? = null
}
