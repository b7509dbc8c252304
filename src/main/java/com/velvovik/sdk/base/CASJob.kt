package com.velvovik.sdk.base

import android.os.Handler

/**
 * A job that CASHandler runs again after its delay while it is active.
 */
interface CASJob : Runnable {
    var thread: Handler?
    val isActive: Boolean
    fun cancel()
}
