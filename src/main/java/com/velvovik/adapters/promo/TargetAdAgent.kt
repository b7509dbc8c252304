/*
 * Wraps one promo placement for fullscreen formats as a mediation agent. Construction parses the
 * kit from the mediation info and rejects unsupported screen flags, then registers the kit with
 * the shared TargetAdManager cache. requestAd creates or reuses a PromoAdController that loads the
 * kit, and showAd hands display to that controller.
 */
package com.velvovik.adapters.promo

import android.app.Activity
import android.content.Context
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.NotFoundIDException
import com.cleversolutions.ads.AdType

internal class TargetAdAgent @Throws(NotFoundIDException::class) constructor(
    info: MediationInfo,
    private val targetType: AdType
) : MediationAgent(info.label) {

    private val adKit = TargetAdKit.fromInfo(info)

    private var loader: PromoAdController? = null
    /**
     * Set on every showAd and cleared by the first click, so only one Click analytics event is
     * logged per show while every click still reaches onAdClicked and opens the target.
     */
    private var clickPending = false

    init {
        if (!ScreenFlags.isValidFlags(adKit.screen)) {
            throw Exception("Device type not supported")
        }
        if (adKit.alias == "any") {
            setFooterECPM()
        }
        TargetAdManager.cache.addKit(adKit, targetType)
    }

    fun handleClick(app: TargetAdKitCache, context: Context) {
        onAdClicked()
        if (clickPending) {
            clickPending = false
            TargetAdManager.logCrossPromoEvent(
                this, placementId, adType.name, "Click",
                app.alias + app.suffix
            )
        }
        TargetAdManager.openTarget(context, app, placementId, adType)
    }

    fun onLoadFailed(errorCode: Int, message: String?) {
        TargetAdManager.notifyLoadFailed(this, errorCode, message, adKit.alias == "any")
    }

    override fun disposeAd() {
        super.disposeAd()
        loader = null
    }

    override fun onAdLoaded() {
        val kit = loader?.cacheApp
        // Set before super.onAdLoaded so the load is reported together with its creative,
        // formatted as alias plus suffix.
        setCreativeIdentifier(if (kit != null) kit.alias + kit.suffix else null)

        super.onAdLoaded()
    }

    override fun requestAd() {
        val loader = loader ?: PromoAdController(this, placementId, targetType)
            .also { loader = it }
        // The controller survives between requests and is dropped only by disposeAd, so the next
        // request after disposal builds a new one.
        loader.load(adKit)
    }

    @Throws(AdShowException::class)
    override fun showAd(activity: Activity) {
        clickPending = true
        loader?.show(adSettings.mutedAdSounds, activity)
            ?: onAdNotReadyToShow()
    }
}
