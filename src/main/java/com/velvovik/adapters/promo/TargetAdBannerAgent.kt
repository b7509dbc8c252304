/*
 * Drives a promo banner through the mediation banner lifecycle. requestAd starts a BannerLoader,
 * which calls back onContentReady or onLoadFailed. onContentReady stores the title and bitmaps,
 * builds the PromoBannerView and reports the load. create later binds that stored data into the
 * view and schedules the first-show bookkeeping. The loader is kept across requests until
 * disposeAd detaches and drops it.
 */
package com.velvovik.adapters.promo

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import com.velvovik.adapters.promo.views.PromoBannerView
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.NotFoundIDException
import com.cleversolutions.ads.AdType
import com.velvovik.sdk.base.CASHandler

internal class TargetAdBannerAgent @Throws(NotFoundIDException::class) constructor(
    info: MediationInfo, isSmart: Boolean
) : MediationBannerAgent(info.label, isSmart),
    View.OnClickListener {

    private val adKit = TargetAdKit.fromInfo(info)
    private var adView: PromoBannerView? = null
    private var content: BannerLoader? = null
    /**
     * Armed on each successful content load and cleared by the first click, so one Click event is
     * logged per load while every click still opens the target.
     */
    private var clickPending = false

    private var icon: Bitmap? = null
    private var cover: Bitmap? = null
    private var title = ""

    init {
        if (adKit.alias == "any") {
            setFooterECPM()
        }
        TargetAdManager.cache.addKit(adKit, AdType.Banner)
    }

    override fun getView(): PromoBannerView? {
        return adView
    }

    fun onLoadFailed(errorCode: Int, message: String?) {
        TargetAdManager.notifyLoadFailed(this, errorCode, message, adKit.alias == "any")
    }

    fun onContentReady(
        appName: String, icon: Bitmap?, cover: Bitmap?
    ) {
        title = appName
        this.icon = icon
        this.cover = cover

        // Any failure while building the view, its layout or the creative id is logged and
        // reported as a load failure with code 0 rather than thrown to the caller.
        try {
            clickPending = true
            val context = contextService.context
            if (adView == null) {
                setAdView(PromoBannerView(context))
            }
            view?.layoutParams = createAdaptiveLayout()

            val app = content?.adUnit
            setCreativeIdentifier(if (app != null) app.alias + app.suffix else null)

            onAdLoaded()
        } catch (e: Throwable) {
            Log.e("CASTargetAds", "Catched ", e)
            onAdFailedToLoad(e.toString(), 0)
        }
    }

    fun setAdView(view: PromoBannerView?) {
        adView = view
    }

    override fun create() {
        adView?.bind(title, icon, cover, size, this)
        // handleFirstShow is posted as a separate task through CASHandler instead of being run
        // inline in create.
        CASHandler.post(Runnable(::handleFirstShow))
    }

    /**
     * Logs the Shown event, spends one banner impression cap, detaches the loader's observers from
     * the app, and reorders and persists the shared cache. It stops with only a warning if the
     * loader or its app is gone, for example when disposeAd ran before the posted task.
     */
    private fun handleFirstShow() {
        val loader = content
        if (loader == null) {
            warning("First Show received but content is NULL.")
            return
        }

        val app = loader.adUnit
        if (app == null) {
            warning("First Show received but Ad App is NULL.")
            return
        }

        TargetAdManager.logCrossPromoEvent(
            this,
            placementId,
            "Banner",
            "Shown",
            app.alias + app.suffix
        )

        if (adKit.alias != "any") { // Caps are not counted for the "any" alias
            // Each app keeps one cap counter per AdType, indexed by ordinal.
            app.impressionCaps[AdType.Banner.ordinal]--
        }

        app.removeAllObservers(loader)
        TargetAdManager.cache.reorderApps(app)
        TargetAdManager.cache.saveToDisk()
    }

    override fun disposeAd() {
        super.disposeAd()
        view?.release()
        setAdView(null)
        // Detach errors are only logged, so content is still cleared and the next requestAd builds
        // a fresh BannerLoader.
        try {
            content?.detach()
        } catch (e: Throwable) {
            Log.e("CASTargetAds", "Catched ", e)
        }
        content = null
    }

    override fun getIdentifier(): String = networkInfo.identifier

    override fun onClick(v: View) {
        val app = content?.adUnit
        if (app == null) {
            warning("Click action received but content is NULL.")
            return
        }
        onAdClicked()
        if (clickPending) {
            clickPending = false
            TargetAdManager.logCrossPromoEvent(
                this, placementId, "Banner", "Click",
                app.alias + app.suffix
            )
        }
        TargetAdManager.openTarget(context, app, placementId, AdType.Banner)
    }

    override fun requestAd() {
        val loader = content ?: BannerLoader(this).also {
            content = it
        }
        loader.start(adKit)
    }

    override fun resume() {
        view?.resume()
    }

}
