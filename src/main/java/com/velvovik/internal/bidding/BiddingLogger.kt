/*
 * Writes bidding messages to logcat at the given priority, prefixed by their source.
 */
package com.velvovik.internal.bidding

import android.util.Log

internal object BiddingLogger {
    fun log(source: String, message: String, priority: Int, tag: String) {
        Log.println(priority, tag, source + message)
    }
}
