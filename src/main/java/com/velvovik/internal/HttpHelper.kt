package com.velvovik.internal

import com.velvovik.internal.services.ServiceContainer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * The SDK's own requests: config, bids and notices. The manifest meta-data
 * `casEndpoint`, when present, sends them to that base address instead.
 */
internal object HttpHelper {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun resolve(url: String): String {
        val endpoint = ServiceContainer.getMetadata("casEndpoint") ?: return url
        val path = url.substringAfter("://").substringAfter('/', "")
        return endpoint.trimEnd('/') + "/" + path
    }

    /** GET when [body] is null, else POST of JSON; the answer's code and text */
    fun request(url: String, body: String?): Pair<Int, String> {
        val builder = Request.Builder().url(resolve(url))
        if (body != null) builder.post(body.toRequestBody("application/json".toMediaType()))
        client.newCall(builder.build()).execute().use { response ->
            return response.code to (response.body?.string() ?: "")
        }
    }
}
