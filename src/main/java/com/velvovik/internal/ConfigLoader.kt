/*
 * Reads and writes the remote configuration as JSON with Gson. A saved copy lives in the app's
 * files directory as <cacheName>.json and is written by Storage; a bundled copy can be read from
 * assets under the same name. Parse failures and absent sources give null, and write failures are
 * only logged.
 */
package com.velvovik.internal

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File

internal object ConfigLoader {
    private fun savedFile(context: Context, cacheName: String) = File(context.filesDir, "$cacheName.json")

    /** The configuration stored by the last initialization */
    fun loadSaved(context: Context, cacheName: String): RemoteConfig? {
        val file = savedFile(context, cacheName)
        // Before the first store there is no file, so the result is null.
        if (!file.exists()) return null
        return parse(file.readText(), file.path)
    }

    /** The configuration the app bundles in its assets as `<cacheName>.json` */
    fun loadFallback(context: Context, cacheName: String): RemoteConfig? {
        val text = try {
            context.assets.open("$cacheName.json").bufferedReader().use { it.readText() }
        } catch (e: Throwable) {
            return null
        }
        return parse(text, "assets")
    }

    private fun parse(text: String, source: String) = try {
        Gson().fromJson(text, RemoteConfig::class.java)
    } catch (e: Throwable) {
        Log.w("CAS.AI", "Invalid configuration in $source: $e")
        null
    }

    class Storage(private val context: Context, private val cacheName: String) {
        /**
         * Overwrites the earlier saved file; the next loadSaved with the same cacheName reads this
         * config.
         */
        fun store(config: RemoteConfig) {
            try {
                savedFile(context, cacheName).writeText(Gson().toJson(config))
            } catch (e: Throwable) {
                Log.w("CAS.AI", "Store configuration failed: $e")
            }
        }
    }
}
