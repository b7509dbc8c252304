/*
 * Holds the ordered list of per-app caches that every promo lookup uses. findCache resolves a
 * named kit to its cache; for "any" it rotates through the list with getNextReadyApp, which keeps
 * separate last indices for banners and full-screen types. addKit creates or updates entries and
 * sets first-time impression caps. reorderApps moves a shown app to the end and trims surplus
 * ready creatives of capped apps, and saveToDisk writes a copy of the list to the cache directory.
 */
package com.velvovik.adapters.promo

import android.util.Log
import com.velvovik.adapters.promo.TargetAdManager.debug
import com.velvovik.adapters.promo.TargetAdManager.contextService
import com.velvovik.adapters.promo.TargetAdManager.isAppInstalled
import com.cleversolutions.ads.AdType
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectOutputStream

internal class TargetAdCacheManager {
    /**
     * Order matters: reorderApps moves shown apps to the end, and rotation keeps indices into this
     * list.
     */
    private var appCaches = ArrayList<TargetAdKitCache>()

    /**
     * Starts at -1 so the first rotation begins at index 0.
     */
    private var lastVideoIndex = -1
    private var lastBannerIndex = -1

    fun findCache(kit: TargetAdKit, type: AdType, creativeMask: Int,
                  logger: PromoListener): AppLookupResult {
        // Answers code 6 for an empty alias or an unknown app and code 8 when the type's cap is
        // negative. Otherwise it returns whatever checkCache gives for the first app matching
        // alias and suffix.
        return if (kit.alias.isEmpty()) {
            AppLookupResult(null, 6, "Empty alias")
        } else if (kit.alias == "any") {
            logger.onLoaded("Find next valid app")
            getNextReadyApp(type, creativeMask, logger, true)
        } else {
            logger.onLoaded("Find valid cache app " + kit.alias + kit.suffix)
            appCaches.forEach { app ->
                if (app.suffix == kit.suffix && app.alias == kit.alias) {
                    return if (app.impressionCaps[type.ordinal] < 0) {
                        AppLookupResult(null, 8,
                                "")
                    } else {
                        app.checkCache(creativeMask, false)
                    }
                }
            }
            AppLookupResult(null, 6,
                    "Not initialized app")
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    fun getApps(): ArrayList<TargetAdKitCache> {
        return appCaches
    }

    private fun getNextReadyApp(type: AdType, creativeMask: Int,
                                logger: PromoListener, readyOnly: Boolean): AppLookupResult {
        if (appCaches.isEmpty()) {
            return AppLookupResult(null, 3, "Cache is empty")
        }
        var last: AppLookupResult? = null
        var next: TargetAdKitCache? = null
        var nextIndex = 0
        // Starts one past the index picked last for this family and wraps around; for example,
        // size 4 with lastVideoIndex 3 gives 0.
        val beginIndex = ((if (type == AdType.Banner) lastBannerIndex
        else lastVideoIndex) + 1) % appCaches.size
        logger.onLoaded("GetNextReadyApp: beginIndex " + beginIndex
                + ", type " + type.name + ", readyOnly " + readyOnly)

        for ((index, app) in appCaches.withIndex()) {
            // Skips stale apps and apps with no cap set for this type.
            if (app.cacheAge > 3) {
                continue
            }
            if (app.impressionCaps[type.ordinal] == Short.MIN_VALUE) {
                continue
            }
            last = app.checkCache(creativeMask, readyOnly)
            if (last.app == null) {
                continue
            }
            // Takes the first valid app at or after beginIndex, or else the first valid one before
            // it. For example, beginIndex 2 with valid apps at 0 and 3 picks 3; with only 0 valid
            // it picks 0.
            if (index >= beginIndex) {
                nextIndex = index
                next = app
                break
            } else if (next == null) {
                nextIndex = index
                next = app
            }
        }
        next?.run {
            logger.onLoaded("GetNextReadyApp: selected index "
                    + nextIndex + " is " + alias + suffix)
            if (type == AdType.Banner) lastBannerIndex = nextIndex
            else lastVideoIndex = nextIndex
            return AppLookupResult(this, 1, "")
        }
        // A ready-only pass that finds nothing runs once more without that filter. It then returns
        // the last checkCache result, or code 7 when no app passed the filters.
        if (readyOnly) return getNextReadyApp(type, creativeMask, logger, false)
        return last ?: AppLookupResult(null, 7, "Nothing to show")
    }

    fun reorderApps(impressionApp: TargetAdKitCache) {
        // Only an app already in the list is moved to the end.
        if (appCaches.remove(impressionApp)) {
            appCaches.add(impressionApp)
        }
        var promoCount = 0
        var videoCount = 0
        var bannerCount = 0
        var playableCount = 0
        // Walks from the end, so the most recently shown apps keep their creatives. Only apps
        // capped for both Interstitial and Rewarded are trimmed, and a ready creative is deleted
        // from the third of its type onward when its app has no active events. For example, three
        // such apps with ready videos lose only the video of the one nearest the front.
        for (i in appCaches.indices.reversed()) {
            val app = appCaches[i]
            if (app.impressionCaps[AdType.Interstitial.ordinal] < 0
                && app.impressionCaps[AdType.Rewarded.ordinal] < 0) {
                app.entries.forEach { cache ->
                    if (!cache.isReady()) return@forEach
                    // Same-type ready creatives counted so far; icons and promos count only while banners are capped
                    val count = when (cache.type) {
                        PromoType.ICON -> {
                            bannerCount += 1
                            if (app.impressionCaps[AdType.Banner.ordinal] < 0) bannerCount else 0
                        }
                        PromoType.PROMO -> {
                            promoCount += 1
                            if (app.impressionCaps[AdType.Banner.ordinal] < 0) promoCount else 0
                        }
                        PromoType.VIDEO -> {
                            videoCount += 1
                            videoCount
                        }
                        PromoType.PLAYABLE -> {
                            playableCount += 1
                            playableCount
                        }
                        else -> 0
                    }
                    if (count > 2 && app.hasNoActiveEvents()) {
                        cache.delete()
                    }
                }
            }
        }
    }

    fun addKit(kit: TargetAdKit, type: AdType) {
        // Empty and "any" aliases never get an entry.
        if (kit.alias.isEmpty() || kit.alias == "any") return
        var app = findApp(kit)
        if (app == null) {
            app = TargetAdKitCache(kit)
            appCaches.add(app)
            // An installed app is stored with cache code -2 and gets no cap.
            if (isAppInstalled(kit.alias)) {
                app.resetCacheCode(-2)
                if (debug) Log.d("CASTargetAds", "App already installed and skipped: " + kit.alias)
                // Keep data about installed apps, but do not load
                return
            }
        } else {
            app.applyKit(kit)
        }

        val ordinal = type.ordinal
        // A cap is set only while the slot holds Short.MIN_VALUE, so later kits for the same app
        // and type keep the running count; hits 3 gives a cap of 2.
        if (app.impressionCaps[ordinal] == Short.MIN_VALUE) {
            app.impressionCaps[ordinal] = (kit.hits - 1).toShort()
        }
    }

    private fun findApp(kit: TargetAdKit): TargetAdKitCache? {
        return appCaches.firstOrNull { app ->
            app.suffix == kit.suffix && app.alias == kit.alias
        }
    }

    /**
     * Replaces the list reference; the rotation indices are left unchanged.
     */
    fun setApps(apps: ArrayList<TargetAdKitCache>) {
        appCaches = apps
    }

    fun saveToDisk() {
        try {
            // A copy of the list is written. Without a context the !! throws, and the failure is
            // only logged.
            val apps = ArrayList(appCaches)
            val file = File(contextService?.contextOrNull?.cacheDir!!, "TargetAdCacheMeta")
            ObjectOutputStream(FileOutputStream(file)).use { oos -> oos.writeObject(apps) }
            if (debug) Log.d("CASTargetAds", "Content saved to disk")
        } catch (t: Throwable) {
            Log.e("CASTargetAds", "Catched save data to disk", t)
        }
    }
}
