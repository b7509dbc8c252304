/*
 * Holds the shared state and helpers used by the promo adapters. It owns the app cache that agents
 * register kits in, a lazily built HTTP client, and the debug, referrer and playable switches.
 * Agents call notifyLoadFailed to turn loader error codes into mediation failures, and openTarget
 * to send a click to a custom URL or to the Play Store. loadLocalCache restores the cache from a
 * serialized file in the app cache directory. It ages each entry and marks apps found installed
 * before the list replaces the in-memory cache.
 */
package com.velvovik.adapters.promo

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.velvovik.adapters.promo.views.CrossPromo
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CASAnalytics
import com.cleversolutions.ads.AdType
import okhttp3.OkHttpClient
import java.io.File
import java.io.FileInputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.util.concurrent.TimeUnit

internal object TargetAdManager {

    val cache = TargetAdCacheManager()

    var contextService: ContextService? = null
    var debug = false
    var initialized = false
    var referrerDisabled = false
    var playablesEnabled = false

    private var cachedHttpClient: OkHttpClient? = null

    /**
     * Built on the first call with 30-second read and connect timeouts, no HTTP cache and
     * redirects followed, then reused by later calls.
     */
    fun getHttpClient(): OkHttpClient {
        return cachedHttpClient ?: OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .cache(null)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
            .also { cachedHttpClient = it }
    }

    fun log(message: String) {
        if (debug) Log.d("CASTargetAds", message)
    }

    fun logError(message: String, t: Throwable) {
        Log.e("CASTargetAds", message, t)
    }

    fun hasFlags(actual: Int, expected: Int): Boolean {
        // True only when every bit of expected is set in actual, because infix and binds tighter
        // than ==. For example, actual 0b0110 gives true with expected 0b0100 and false with
        // 0b1100.
        return actual and expected == expected
    }

    /**
     * Maps loader error codes onto the agent's failure overloads. isRetry matters only for code 6.
     * Unknown codes are reported with code 0 and a message prefixed by the numeric code.
     */
    fun notifyLoadFailed(
        agent: MediationAgent,
        errorCode: Int, message: String?, isRetry: Boolean
    ) {
        when (errorCode) {
            0 -> {
                agent.onAdFailedToLoad(message, errorCode)
            }
            2 -> {
                agent.onAdFailedToLoad(errorCode)
            }
            3 -> {
                if (message.isNullOrEmpty()) {
                    agent.onAdFailedToLoad(3)
                } else {
                    agent.onAdFailedToLoad(message, 3)
                }
            }
            4 -> {
                agent.onAdFailedToLoad("The Ad expired", 1001, 0)
            }
            5 -> {
                agent.onAdFailedToLoad(message, 0, 5000)
            }
            6 -> {
                // Callers pass isRetry as true for kits with the "any" alias. This switches code 6
                // from code 0 with 360000 to code 3 with 5000.
                if (isRetry) {
                    agent.onAdFailedToLoad(message, 3, 5000)
                } else {
                    agent.onAdFailedToLoad(message, 0, 360000)
                }
            }
            7 -> {
                agent.onAdFailedToLoad(message, 3, 5000)
            }
            8 -> {
                agent.onAdFailedToLoad(1004)
            }
            else -> {
                agent.onAdFailedToLoad("$errorCode $message", 0)
            }
        }
    }

    fun logCrossPromoEvent(
        agent: MediationAgent,
        modelName: String,
        type: String,
        state: String,
        content: String?
    ) {
        val params = Bundle()
        params.putString("model", modelName)
        params.putString("ad", type)
        params.putString("state", state)
        if (!content.isNullOrEmpty()) {
            params.putString("content", content)
        }
        agent.logAnalytics(CASAnalytics.eventNameForCrossPromo, params)
    }

    /**
     * Joins psv_, the agent id, a one-letter format tag and the app suffix, using ~0 when the
     * suffix is empty. Agent "main", Banner and an empty suffix give psv_main_B_~0.
     */
    private fun buildCampaignId(
        agentId: String,
        adType: AdType,
        app: TargetAdKitCache
    ) = "psv_" + agentId + when (adType) {
        AdType.Interstitial -> "_I"
        AdType.Rewarded -> "_R"
        AdType.Banner -> "_B"
        AdType.Native -> "_N"
        else -> "_U"
    } + "_" + if (app.suffix.isEmpty()) "~0" else app.suffix

    /**
     * Returns true when the package manager knows the package. On Android 10 and later it also
     * returns true when the package exposes an activity for the CrossPromo intent with INFO
     * category. A missing context or any exception gives false.
     */
    fun isAppInstalled(bundle: String): Boolean {
        return try {
            val packageManager = contextService?.contextOrNull?.packageManager
                ?: return false
            try {
                if (packageManager.getPackageInfo(bundle, 0) != null) {
                    return true
                }
            } catch (ignored: PackageManager.NameNotFoundException) {
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val searchIntent = Intent("com.cleversolutions.ads.CrossPromo")
                searchIntent.addCategory(Intent.CATEGORY_INFO)
                searchIntent.setComponent(
                    ComponentName(
                        bundle,
                        CrossPromo::class.java.name
                    )
                )

                for (info in packageManager.queryIntentActivities(searchIntent, 0)) {
                    if (info.activityInfo?.packageName == bundle) {
                        return true
                    }
                }
            }
            false
        } catch (ignored: Throwable) {
            false
        }
    }

    fun openTarget(
        context: Context,
        app: TargetAdKitCache,
        label: String,
        adType: AdType
    ) {
        // Only banner, interstitial and rewarded formats have a custom link; other formats go
        // straight to the store.
        val fullPath = when (adType) {
            AdType.Banner -> app.banner_url
            AdType.Interstitial -> app.inter_url
            AdType.Rewarded -> app.reward_url
            else -> null
        }

        // The store link is the fallback both for an empty custom URL and for one that openUrl
        // could not start.
        if (fullPath.isNullOrEmpty() || !openUrl(context, fullPath)) {
            openStoreLink(context, app.alias, buildCampaignId(label, adType, app))
        }
    }

    private fun openStoreLink(context: Context, bundleId: String, campaignId: String?) {
        val packageName = context.applicationContext.packageName

        // The referrer goes into the id with = and & already percent-encoded as %3D and %26. It
        // carries utm_source, then utm_medium with the campaign id and utm_campaign with the host
        // package, each only when non-empty. With referrerDisabled the id is just the bundle id.
        val builder = StringBuilder(bundleId)
        if (!referrerDisabled) {
            builder.append("&referrer=utm_source%3D")
            builder.append("PSVTargetAd")
            if (!campaignId.isNullOrEmpty()) {
                builder.append("%26utm_medium%3D")
                builder.append(campaignId)
            }
            if (!packageName.isNullOrEmpty()) {
                builder.append("%26utm_campaign%3D")
                builder.append(packageName)
            }
        }
        val fullId = builder.toString()

        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$fullId")
            )
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(intent, null)
        } catch (ignored: ActivityNotFoundException) {
            // When no activity handles the market scheme, the same id is opened as the Play Store
            // web page through openUrl.
            openUrl(context, "https://play.google.com/store/apps/details?id=$fullId")
        }
    }

    private fun openUrl(context: Context, path: String): Boolean {
        return try {
            val url = if (!path.startsWith("http"))
                "https://$path" else path

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(intent, null)
            true
        } catch (e: Throwable) {
            Log.e("CASTargetAds", "Catched ", e)
            false
        }
    }

    /**
     * Marks apps already on the device with cache code -2 in two passes. The first pass matches
     * packages that answer the CrossPromo intent on Android 10 and later. The second probes each
     * app not yet reporting installed with getPackageInfo.
     */
    private fun filterInstalledApps(list: ArrayList<TargetAdKitCache>) {
        if (list.isEmpty()) {
            return
        }

        val packageManager = contextService
            ?.contextOrNull?.packageManager ?: return

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val requestIntent = Intent("com.cleversolutions.ads.CrossPromo")
                requestIntent.addCategory(Intent.CATEGORY_INFO)

                for (info in packageManager.queryIntentActivities(requestIntent, 0)) {
                    info.activityInfo?.let { activity ->
                        val packageName = activity.packageName
                        for (item in list) {
                            if (packageName == item.alias) {
                                if (debug) Log.d("CASTargetAds", "App already installed and skipped: ${item.alias}${item.suffix}")
                                item.resetCacheCode(-2)
                                // The inner search stops at the first alias hit, so other entries
                                // sharing that alias are left for the second pass.
                                break
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            Log.e("CASTargetAds", "Catched Query intent activities failed", e)
        }

        for (app in list) {
            if (!app.isInstalled()) {
                try {
                    // Check if app already installed if not already has answer.
                    packageManager.getPackageInfo(app.alias, 0)

                    if (debug) Log.d("CASTargetAds", "App already installed and skipped: ${app.alias}${app.suffix}")
                    app.resetCacheCode(-2)
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    /**
     * Returns at once when the cache already holds apps, so a repeated initialization cannot
     * overwrite live state with the file contents.
     */
    fun loadLocalCache() {
        if (cache.getApps().isNotEmpty()) {
            if (debug) {
                Log.d("CASTargetAds", "You call initialization when sdk ready")
            }
            return
        }
        val cacheDir = contextService?.contextOrNull?.cacheDir ?: return
        val file = File(cacheDir, "TargetAdCacheMeta")

        try {
            if (!file.exists()) {
                return
            }

            FileInputStream(file).use { input ->
                val rawList = ObjectInputStream(input).readObject() as? ArrayList<*> ?: return

                // Elements of other types in the stored list are dropped silently, and a stored
                // object that is not a list ends loading with the cache unchanged.
                val list = ArrayList<TargetAdKitCache>()

                for (any in rawList) {
                    if (any is TargetAdKitCache) {
                        list.add(any)
                    }
                }

                for (app in list) {
                    // Each load counts as one age step. An entry read with age 3 becomes 4 and is
                    // cleared, while entries reaching at most 3 are kept.
                    app.cacheAge++
                    app.awaitingKit = true

                    if (app.cacheAge > 3) {
                        app.clearOldCache()
                    } else {
                        if (app.isInstalled()) {
                            app.setCacheState(PromoCache.Missing)
                        }

                        if (debug) {
                            Log.d("CASTargetAds", "Read cache of ${app.alias}${app.suffix}")
                        }
                    }
                }

                filterInstalledApps(list)

                cache.setApps(list)
            }
        } catch (e: InvalidClassException) {
            // A class-version mismatch is only logged and leaves the file on disk, while any other
            // failure also deletes the file.
            Log.e("CASTargetAds", "Load local data " + e.localizedMessage)
        } catch (e: Throwable) {
            Log.e("CASTargetAds", "Catched load local data", e)
            file.delete()
        }
    }
}
