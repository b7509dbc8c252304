/*
 * Writes SDK errors to logcat at error level with the throwable's text appended to the message;
 * reportError prefixes the message with Unexpected.
 */
package com.velvovik.internal

import android.util.Log

internal object ErrorLogger {
    fun logError(error: Throwable, message: String, tag: String, cause: Throwable) {
        Log.e(tag, message + error, cause)
    }

    /** An error the SDK did not expect */
    fun reportError(error: Throwable, message: String, tag: String, cause: Throwable) {
        Log.e(tag, "Unexpected: $message$error", cause)
    }
}
