/*
 * Fetches the manager's mediation configuration from the settings server, as a Runnable. prepare()
 * must run first to build the JSON body that run() posts. A parsed answer is applied with no
 * error. A non-200 code, an unparsable answer or a connection failure instead applies the config
 * saved under the manager's cache key, together with a message.
 */
package com.velvovik.internal

import android.content.Context
import com.cleversolutions.ads.android.CAS
import com.google.gson.Gson
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.sdk.base.CASHandler
import org.json.JSONObject
import java.io.IOException

/**
 * Asks the settings server for the manager's configuration.
 */
internal class ConfigRequest(
    private val context: Context,
    private val manager: MediationManagerImpl
) : Runnable {
    private var body = ""

    fun prepare(context: Context, managerID: String, enabledFlags: Int, framework: String?) {
        body = JSONObject()
            .put("id", managerID)
            .put("bundle", context.packageName)
            .put("flags", enabledFlags)
            .put("sdk", CAS.getSDKVersion())
            .put("framework", framework)
            .toString()
    }

    override fun run() {
        val cached = ConfigLoader.loadSaved(context, AdUtils.getCacheKey(manager))
        // Only an IOException is caught here, so other failures of the request leave run() without
        // applying any config.
        val (code, answer) = try {
            HttpHelper.request(CONFIG_URL, body)
        } catch (e: IOException) {
            manager.applyConfig(cached, "Connection failed")
            // Only a connection failure is retried: the same Runnable and body run again 5000 ms
            // later, while server errors and bad answers are not retried.
            CASHandler.post(RETRY_DELAY_MILLIS, this)
            return
        }
        if (code != 200) {
            // A blank error body is replaced by the code, for example "Server error 503".
            manager.applyConfig(cached, answer.ifBlank { "Server error $code" })
            return
        }
        val config = try {
            Gson().fromJson(answer, RemoteConfig::class.java)
        } catch (e: Throwable) {
            null
        }
        if (config == null) {
            manager.applyConfig(cached, "Invalid configuration")
        } else {
            manager.applyConfig(config, null)
        }
    }

    private companion object {
        const val CONFIG_URL = "https://settings.cas.example/api/config"
        const val RETRY_DELAY_MILLIS = 5000
    }
}
