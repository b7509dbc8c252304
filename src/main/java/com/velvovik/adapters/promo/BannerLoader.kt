/*
 * Loads banner content for a callback agent by asking the shared cache for a banner unit,
 * observing that unit's icon or promo entry, and passing the resulting bitmaps to the callback.
 * start clears the retry marker and calls loadBanner, and cache updates then arrive in
 * onCacheStateChanged. That method reports a failure code, moves from the icon entry to the promo
 * entry, or delivers content. When nothing can be delivered, the loader posts itself to
 * CASHandler, and run repeats the lookup.
 */
package com.velvovik.adapters.promo

import android.graphics.Bitmap
import com.velvovik.adapters.promo.ScreenFlags.isNotHidden
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType

internal class BannerLoader(
    private val callback: TargetAdBannerAgent
) : PromoErrorListener, Runnable {

    /**
     * Unit currently observed; replaced on each successful lookup, and the previous unit's
     * observers for this loader are removed.
     */
    var adUnit: TargetAdKitCache? = null
        private set
    /**
     * First unit found since start; a later lookup that returns this same unit falls through to
     * the failure report instead of subscribing again.
     */
    private var lastAdUnit: TargetAdKitCache? = null

    /**
     * Set from the kit alias on every load; run uses it to choose between asking for a fresh "any"
     * kit and reloading the current unit.
     */
    private var isAny: Boolean = false

    fun detach() {
        adUnit?.removeAllObservers(this)
    }

    private fun loadBanner(kit: TargetAdKit) {
        isAny = kit.alias == "any"
        val result = TargetAdManager.cache.findCache(
            kit,
            AdType.Banner,
            3,
            this
        )

        val prevApp = adUnit
        val app = result.app
        if (app != null) {
            adUnit = app
            if (prevApp != null && app != prevApp) {
                prevApp.removeAllObservers(this)
            }

            // Only a unit that differs from lastAdUnit is subscribed; otherwise control drops to
            // the failure report below.
            if (app != lastAdUnit) {
                if (lastAdUnit == null) {
                    lastAdUnit = app
                }

                // Units for which isNotHidden is true start with the icon entry, and the promo
                // entry is added once the icon reports.
                val mode = when (app.isNotHidden()) {
                    false -> PromoType.PROMO
                    else -> PromoType.ICON
                }
                // If subscribing throws, the observer is removed again and the callback gets code
                // 0 with the error text or, when that is null, the exception class name.
                try {
                    app.addObserver(mode, this)
                } catch (t:Throwable) {
                    app.removeObserver(mode, this)
                    TargetAdManager.logError("", t)
                    callback.onLoadFailed(0, t.localizedMessage ?: t.javaClass.simpleName)
                }
                return
            }
        }
        // A result code of 1 is reported as code 3; every other code and message is passed through
        // unchanged.
        if (result.resultCode == 1) {
            callback.onLoadFailed(3, null)
        } else {
            callback.onLoadFailed(result.resultCode, result.message)
        }
    }

    override fun onLoaded(message: String) {
        callback.log(message, true)
    }

    override fun onCacheStateChanged(cacheTarget: PromoCache, message: String?) {
        val cacheUnit = adUnit ?: run {
            callback.warning("Cache state change received but cache app is NULL.")
            return
        }

        if (cacheTarget.state == PromoCache.NetworkError) {
            cacheUnit.removeAllObservers(this)
            callback.onLoadFailed(2, null)
            return
        }
        if (cacheTarget.state == PromoCache.Missing) {
            cacheUnit.removeAllObservers(this)
            callback.onLoadFailed(
                4,
                "${cacheTarget.getTypeName()} $message",
            )
            return
        }

        // An icon update only chains to the promo entry; delivery waits for the promo update,
        // which reads the icon entry itself.
        if (cacheTarget.type == PromoType.ICON) {
            cacheUnit.addObserver(PromoType.PROMO, this)
            return
        }
        if (cacheTarget.type != PromoType.PROMO) {
            return
        }

        var promo: Bitmap? = null
        var icon: Bitmap? = null

        // The icon is read during the promo update, so both bitmaps reach the callback in a single
        // call.
        val iconCache = cacheUnit.getOrCreateEntry(PromoType.ICON)
        if (iconCache.isReady()) {
            icon = iconCache.getContent(this) as? Bitmap
        } else {
            onLoaded("Banner Icon cache not found or not Ready for: ${cacheUnit.alias}${cacheUnit.suffix}")
        }

        if (cacheTarget.isReady()) {
            promo = cacheTarget.getContent(this) as? Bitmap
        } else {
            onLoaded("Banner Promo loaded code: ${cacheTarget.state} alias ${cacheUnit.alias}${cacheUnit.suffix} $message")
        }

        // Content goes out when at least one bitmap was read; with neither, or when the callback
        // throws, run is scheduled to try again.
        var success = false
        if (icon != null || promo != null) {
            try {
                callback.onContentReady(cacheUnit.getRealTitle(), icon, promo)
                success = true
            } catch (t: Throwable) {
                TargetAdManager.logError("", t)
            }
        }

        if (!success) {
            postRun()
        }
    }

    override fun onFailed(message: String) {
        callback.warning(message)
    }

    fun start(kit: TargetAdKit) {
        lastAdUnit = null
        loadBanner(kit)
    }

    private fun postRun() {
        CASHandler.post(this)
    }

    override fun run() {
        onLoaded("Banner content request next. Is Any $isAny")
        // An "any" load asks for a new kit; otherwise the current unit is reloaded, and with no
        // unit the callback gets code 3.
        if (isAny) {
            loadBanner(TargetAdKit.createAnyKit())
        } else{
            adUnit?.let {
                loadBanner(it)
            } ?: run {
                adUnit?.removeAllObservers(this)
                callback.onLoadFailed(3, null)
            }
        }
    }
}
