/*
 * Drives one interstitial or rewarded cross-promo placement from kit lookup to close. load finds a
 * cache app through TargetAdManager.cache, derives a creative mask and registers as an observer.
 * onCacheStateChanged then turns cache events into onAdLoaded or onLoadFailed on the adapter, and
 * retries with another app when the kit is "any". show starts PromoAdActivity after publishing
 * this controller in PromoAdActivity.activeController, and the activity calls back through
 * createView, onShown, onClick and destroyView. All of these share cacheApp, creativeMask and
 * activeCreative, and destroyView resets them.
 */
package com.velvovik.adapters.promo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Log
import com.velvovik.adapters.promo.TargetAdManager.hasFlags
import com.velvovik.adapters.promo.TargetAdManager.logCrossPromoEvent
import com.velvovik.adapters.promo.ScreenFlags.isNotHidden
import com.velvovik.adapters.promo.ScreenFlags.isPromoScreen
import com.velvovik.adapters.promo.views.PromoAdActivity
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType

internal class PromoAdController(
    private val adapter: TargetAdAgent,
    private val modelName: String,
    private val adType: AdType
) : PromoErrorListener, PromoListener {

    /**
     * App chosen by the latest lookup. It is null before loading and after destroyView, and the
     * show and callback paths check for that.
     */
    var cacheApp: TargetAdKitCache? = null
        private set
    /**
     * Creative type that createView binds; tryShowCreative sets it just before the activity
     * starts.
     */
    private var activeCreative = 0
    /**
     * Bit set of creative types this placement may use, built by configureCreatives.
     */
    private var creativeMask = 0
    /**
     * Activity currently showing this ad; icon cache events are forwarded to it.
     */
    private var adView: PromoAdActivity? = null

    private var isMuted = false
    private var isAnyKit = false
    /**
     * Lets destroyView tell whether closing a promo-screen app still needs a click.
     */
    private var clickReceived = false
    /**
     * Marks the first onShown after show, so only that one counts as an impression.
     */
    private var shownPending = false

    /**
     * Alias plus suffix of the first cache app found since load(); retries through loadKit keep
     * it.
     */
    private var lastCacheName: String? = null

    override fun onLoaded(message: String) {
        adapter.log(message, true)
    }

    override fun onFailed(message: String) {
        adapter.warning(message)
    }

    /**
     * True only if the type is in the mask and the cache entry for it is ready.
     */
    private fun isCreativeAvailable(creative: Int): Boolean {
        return hasFlags(creativeMask, creative) && cacheApp?.isEntryReady(creative) == true
    }

    /**
     * An "any" kit gets the fixed mask 15. Other kits always get ICON, plus VIDEO and/or PROMO for
     * the media they carry, or both when they carry neither. For example, a kit with only a promo
     * gives ICON|PROMO, which a Rewarded placement rejects with code 3 because it has neither
     * VIDEO nor PLAYABLE.
     */
    private fun configureCreatives(kit: TargetAdKit, undefinedAppType: Boolean): Boolean {
        if (undefinedAppType) {
            creativeMask = 15
        } else {
            creativeMask = PromoType.ICON
            var hasImage = true

            if (!kit.video.isNullOrEmpty()) {
                creativeMask = creativeMask or PromoType.VIDEO
                hasImage = false
            }

            if (!kit.promo.isNullOrEmpty()) {
                creativeMask = creativeMask or PromoType.PROMO
                hasImage = false
            }

            if (hasImage) {
                creativeMask = creativeMask or PromoType.VIDEO or PromoType.PROMO
            }
        }

        if (adType == AdType.Rewarded && !(hasFlags(creativeMask, PromoType.VIDEO)
                    || hasFlags(creativeMask, PromoType.PLAYABLE))
        ) {
            adapter.onLoadFailed(3, "Inappropriate creative for video ads")
            return false
        }
        return true
    }

    private fun loadKit(kit: TargetAdKit) {
        // Only full-screen types are served; any other type fails with code 0.
        if (adType != AdType.Interstitial && adType != AdType.Rewarded) {
            adapter.onLoadFailed(0, "Banner restriction impracticable for Interstitial")
            return
        }
        isAnyKit = kit.alias == "any"
        // Detach from the previous app first so its events no longer reach this controller.
        cacheApp?.removeAllObservers(this)

        if (!configureCreatives(kit, isAnyKit)) return

        val result = TargetAdManager.cache.findCache(kit, adType, creativeMask, this)

        cacheApp = result.app
        val newCacheApp = result.app
        if (newCacheApp != null) {
            // Only a cache name that differs from lastCacheName is loaded. Otherwise control falls
            // through to onLoadFailed with the lookup's code and message.
            val cacheName = newCacheApp.alias + newCacheApp.suffix

            if (cacheName != lastCacheName) {
                if (lastCacheName == null) {
                    lastCacheName = cacheName
                }

                // Recompute the mask from the found app itself, because an "any" lookup started
                // from the fixed mask.
                if (!configureCreatives(newCacheApp, false)) return

                try {
                    // Prefer the app's video, then its promo, then whatever the mask allows.
                    val creative = when {
                        !newCacheApp.video.isNullOrEmpty() -> PromoType.VIDEO
                        !newCacheApp.promo.isNullOrEmpty() -> PromoType.PROMO
                        else -> {
                            when {
                                hasFlags(creativeMask, PromoType.VIDEO) -> PromoType.VIDEO
                                hasFlags(creativeMask, PromoType.PROMO) -> PromoType.PROMO
                                else -> return
                            }
                        }
                    }
                    // The load result arrives later through onCacheStateChanged, so this path
                    // returns without any load callback.
                    newCacheApp.addObserver(creative, this)
                } catch (e: Throwable) {
                    newCacheApp.removeAllObservers(this)
                    Log.e("CASTargetAds", "Catched ", e)
                    adapter.onLoadFailed(0, e.localizedMessage)
                }
                return
            }
        }
        adapter.onLoadFailed(result.resultCode, result.message)
    }

    override fun onCacheStateChanged(cache: PromoCache, message: String?) {
        val app = cacheApp ?: run {
            adapter.warning("Cache state change received but cache app is NULL.")
            return
        }

        // A network error fails the load with code 2, unless it concerns the icon, which loading
        // does not need.
        if (cache.state == PromoCache.NetworkError && cache.type != PromoType.ICON) {
            adapter.onLoadFailed(2, null)
            return
        }

        if (cache.state == PromoCache.Missing) {
            app.removeAllObservers(this)
            adapter.onLoadFailed(4, message)
            return
        }

        when (cache.type) {
            PromoType.PROMO -> {
                // A promo failure ends the load only when the mask is exactly 3; otherwise the
                // required-creative check decides.
                if (creativeMask == 3 && !cache.isReady()) {
                    handleLoadFailure("Promo $message")
                    return
                }
            }
            PromoType.ICON -> {
                // Icon events only update an open view and never change the load result.
                adView?.onCacheStateChanged(cache, this)
                return
            }
            PromoType.PLAYABLE -> {
                if (!cache.isReady()) {
                    handleLoadFailure("Playable $message")
                    return
                }
            }
            PromoType.VIDEO -> {
                // When the mask also allows a promo, a video event starts a promo load on the SDK
                // thread. The promo's own event then decides the result.
                if (hasFlags(creativeMask, PromoType.PROMO)) {
                    reloadPromo()
                    return
                }
                if (!cache.isReady()) {
                    handleLoadFailure("Video $message")
                    return
                }
            }
            else -> return
        }
        checkRequiredCreatives()
    }

    /**
     * Reports loaded as soon as one of promo, video or playable is both allowed and ready.
     * Otherwise it fails and prints the mask in binary, so a mask of 5 shows as 101.
     */
    private fun checkRequiredCreatives() {
        if (isCreativeAvailable(PromoType.PROMO) || isCreativeAvailable(PromoType.VIDEO)
            || isCreativeAvailable(PromoType.PLAYABLE)) {
            adapter.onAdLoaded()
            return
        }

        handleLoadFailure("Not loaded required creatives: ${creativeMask.toString(2)}")
    }

    /**
     * For "any" kits, a failure moves on to another app instead of being reported. retryLoad posts
     * a new "any" lookup, and getNextReadyApp starts after the index it picked last. Named kits
     * detach and fail with code 3.
     */
    private fun handleLoadFailure(message: String) {
        if (isAnyKit) {
            onLoaded("load cache failed and call next request: $message")
            CASHandler.post {
                retryLoad(this)
            }
        } else {
            cacheApp?.removeAllObservers(this)
            adapter.onLoadFailed(3, message)
        }
    }

    private fun reloadPromo() = postCacheLoad(PromoType.PROMO)

    private fun postCacheLoad(creative: Int) {
        CASHandler.runOnSdkThread {
            loadCreativeSafe(this, creative)
        }
    }

    /**
     * Clearing lastCacheName lets the first found cache load; internal retries call loadKit
     * directly and keep the name.
     */
    fun load(kit: TargetAdKit) {
        lastCacheName = null
        loadKit(kit)
    }

    /**
     * Throws AdShowException when no app is cached or no creative could start. It tries the app's
     * video first when the app has one, then promo, then video again; the last try covers a video
     * the mask allows although the app's video field is empty.
     */
    @Throws(AdShowException::class)
    fun show(isMuted: Boolean, activity: Activity) {
        this.isMuted = isMuted

        val app = cacheApp
                ?: throw AdShowException(adType.name + " show failed because App cache is NULL")

        // shownPending lets onShown count only the first show event, and each show starts
        // unclicked.
        shownPending = true
        clickReceived = false

        var result = false

        if (!app.video.isNullOrEmpty()) {
            result = tryShowCreative(PromoType.VIDEO, activity)
        }

        if (!result) {
            result = tryShowCreative(PromoType.PROMO, activity)
        }

        if (!result) {
            result = tryShowCreative(PromoType.VIDEO, activity)
        }

        if (!result) {
            throw AdShowException(adType.name + " show failed any ready cache not found!")
        }
    }

    /**
     * Starts PromoAdActivity for one creative when the mask allows it and its entry is ready;
     * playables are never started here. Returns true once startActivity returns without throwing.
     */
    fun tryShowCreative(creative: Int, activity: Activity): Boolean {
        if (!hasFlags(creativeMask, creative)) return false

        if (cacheApp?.isEntryReady(creative) != true) return false

        if (creative == PromoType.PLAYABLE) return false

        // The creative and the static controller are switched before the start, and the catch
        // below restores both if the activity cannot be started.
        val previousCreative = activeCreative
        activeCreative = creative

        val currentShowController = PromoAdActivity.activeController
        PromoAdActivity.activeController = this
        try {
            val intent = Intent(activity, PromoAdActivity::class.java)

            try {
                // Any earlier view is torn down first; a failure there is only logged.
                adView?.destroy()
            } catch (t: Throwable) {
                Log.e("CASTargetAds", "Catched Destroy previous View", t)
            }
            adView = null

            intent.putExtra("extraOrientation", activity.requestedOrientation
                    .let {
                        // Screen bits 1 and 2 lock the orientation only when exactly one is set.
                        // Screen 1 forces portrait and 2 forces landscape, while 0 or 3 keep the
                        // activity's requested orientation.
                        val screen = cacheApp?.screen ?: 0
                        if (screen != 0) {
                            val portrait = hasFlags(screen, 1)
                            val landscape = hasFlags(screen, 2)
                            if (portrait != landscape) {
                                if (portrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            } else it
                        } else it
                    })

            activity.startActivity(intent)
            return true
        } catch (t: Throwable) {
            Log.e("CASTargetAds", "Catched Start activity", t)
            activeCreative = previousCreative
            PromoAdActivity.activeController = currentShowController
        }
        return false
    }

    /**
     * Receives the activity being shown and binds the entry of activeCreative. The skip value is
     * 15 for rewarded playables, 60 for other rewarded ads and 5 otherwise. A bind error or a
     * missing app closes through destroyView(null), which reports only onAdClosed.
     */
    fun createView(handler: PromoAdActivity) {
        adView = handler
        cacheApp?.let { cache ->
            try {
                val fullscreenSkip = when {
                    adType == AdType.Rewarded -> {
                        if (activeCreative == PromoType.PLAYABLE) 15 else 60
                    }
                    else -> 5
                }
                handler.bind(this, cache.findEntry(activeCreative), fullscreenSkip, isMuted)
            } catch (t: Throwable) {
                Log.e("CASTargetAds", "Catched Create View Failed", t)
                destroyView(null)
            }
        } ?: adapter.warning("View create received but cache app is NULL.").also {
            destroyView(null)
        }
    }

    /**
     * Only the first call after show logs Shown, lowers the cap (not for "any" kits), saves caches
     * and reports onAdShown. For example, a cap of 1 becomes 0 and then -1, after which findCache
     * answers code 8.
     */
    fun onShown() {
        val firstShow = shownPending
        shownPending = false

        cacheApp?.let { cache ->
            if (firstShow) {
                logCrossPromoEvent(
                    adapter,
                    modelName,
                    adType.name,
                    "Shown",
                    cache.alias + cache.suffix
                )
                if (!isAnyKit) {
                    // Reduce impression cap
                    cache.impressionCaps[adType.ordinal]--
                }
                TargetAdManager.cache.saveToDisk()
            }
            // Every call registers for the icon unless the app's hidden flag is set.
            if (cache.isNotHidden()) {
                cache.addObserver(PromoType.ICON, this)
            }
        } ?: adapter.warning("Open received but cache app is NULL.")

        if (firstShow) adapter.onAdShown()
    }

    /**
     * Marks the click so destroyView will not create another one, then hands the click to the
     * adapter.
     */
    fun onClick(context: Context) {
        clickReceived = true
        cacheApp?.let {
            adapter.handleClick(it, context)
        } ?: adapter.warning("Click received but cache app is NULL.")
    }

    /**
     * Closing a promo-screen app that was not clicked counts as a click and returns early, leaving
     * view, cache and callbacks as they are. Otherwise the state is reset, and onAdCompleted
     * precedes onAdClosed only when a real view closed.
     */
    fun destroyView(view: PromoAdActivity?) {
        cacheApp?.let { app ->
            if (view != null && !clickReceived && app.isPromoScreen()) {
                onClick(view)
                return
            }
            // Posted, so the cache list is reordered after this call returns.
            CASHandler.post {
                releaseCache(app)
            }
        }

        // Clear the static controller only if it still points here, so a newer controller is not
        // dropped.
        if (PromoAdActivity.activeController == this) {
            PromoAdActivity.activeController = null
        }

        adView = null
        cacheApp?.removeAllObservers(this)
        cacheApp = null
        if (view != null) {
            try {
                view.destroy()
            } catch (t: Throwable) {
                Log.e("CASTargetAds", "Catched Destroy activity failed", t)
            }
        }

        if (view != null) adapter.onAdCompleted()
        adapter.onAdClosed()
    }

    /**
     * Only logs a Restart event; no state changes.
     */
    fun restart() {
        logCrossPromoEvent(adapter, modelName, adType.name, "Restart", null)
    }

    companion object {
        /**
         * Runs later on the SDK thread, so it rereads cacheApp, which destroyView may have cleared
         * meanwhile. A null app or a throwing observer registration fails with code 0.
         */
        private fun loadCreativeSafe(controller: PromoAdController, creative: Int) {
            val app = controller.cacheApp
            if (app != null) {
                try {
                    app.addObserver(creative, controller)
                } catch (t: Throwable) {
                    Log.e("CASTargetAds", "Catched ", t)
                    app.removeAllObservers(controller)
                    controller.adapter.onLoadFailed(0,
                            "Cache $creative load failed ${t.localizedMessage}")
                }
            } else {
                controller.adapter.onLoadFailed(0,
                        "Cache $creative load failed AdApp is null")
            }
        }

        /**
         * Uses loadKit, not load, so lastCacheName survives the retry.
         */
        private fun retryLoad(controller: PromoAdController) {
            controller.loadKit(TargetAdKit.createAnyKit())
        }

        /**
         * Moves the app to the end of the list and may trim surplus ready creatives of capped
         * apps.
         */
        private fun releaseCache(kit: TargetAdKitCache) {
            TargetAdManager.cache.reorderApps(kit)
        }
    }
}
