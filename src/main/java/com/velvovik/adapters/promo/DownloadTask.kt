/*
 * Downloads one URL into a file on whatever thread runs it, then reports the resulting state,
 * message and bytes to its PromoCache.
 */
package com.velvovik.adapters.promo

import okhttp3.Request
import java.io.File
import java.io.IOException

internal class DownloadTask(
    private val url: String,
    private val file: File,
    private val target: PromoCache,
    private val logger: PromoListener
) : Runnable {
    @Volatile
    private var finished = false

    fun isFinished() = finished

    override fun run() {
        // Starts as Error, which a failed response or non-IO throwable keeps; an IOException gives
        // NetworkError, and only a saved body gives Ready.
        var state = PromoCache.Error
        var message: String? = null
        var bytes: ByteArray? = null
        try {
            val request = Request.Builder().url(url).build()
            TargetAdManager.getHttpClient().newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val data = response.body!!.bytes()
                    file.writeBytes(data)
                    // The marker is written after the data, so a Complete marker means writeBytes
                    // returned.
                    PromoCache.writeMeta(File(file.path + ".casMeta"), hashMapOf("Complete" to "1"))
                    bytes = data
                    state = PromoCache.Ready
                    logger.onLoaded("${target.getTypeName()} downloaded from $url")
                } else {
                    message = "Response code ${response.code} for $url"
                }
            }
        } catch (e: IOException) {
            state = PromoCache.NetworkError
            message = e.toString()
        } catch (t: Throwable) {
            message = t.toString()
        }
        if (message != null) logger.onFailed("${target.getTypeName()} download failed: $message")
        // Set before notifying, so code reacting to the state change already sees isFinished true.
        finished = true
        target.notifyStateChanged(state, message, bytes)
    }
}
