/*
 * myTarget native ad agent: the ad loads on the main thread, and only after it loads is a native
 * view built around it for display.
 */
package com.velvovik.adapters.mytarget

import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.nativead.CASNativeView
import com.my.target.common.models.IAdLoadingError
import com.my.target.nativeads.NativeAd
import java.lang.ref.WeakReference

class NativeAgent(private val slotId: Int, private val bidUnit: MyTargetBiddingUnit?) :
	MediationBannerAgent(slotId.toString()), NativeAd.NativeAdListener {

	private var ad: NativeAd? = null
	private var view: CASNativeView? = null

	override fun getView(): CASNativeView? {
		return view
	}

	override fun requestAd() {
		requestMainThread()
	}

	/**
	 * Loads from bid markup when the bidding unit has one, otherwise by slot id.
	 */
	override fun onRequestMainThread() {
		val ad = NativeAd(slotId, getContextService().context)
		ad.listener = this
		this.ad = ad
		val adMarkup = bidUnit?.adMarkup
		if (adMarkup != null) {
			log("Load with bid: $adMarkup")
			ad.loadFromBid(adMarkup)
		} else {
			ad.load()
		}
	}

	override fun disposeAd() {
		super.disposeAd()
		ad = null
		view = null
	}

	/**
	 * A new view is built on each successful load and keeps the ad only through a weak reference
	 * in pendingAd.
	 */
	override fun onLoad(nativeAd: NativeAd) {
		// The ad is registered with the view when the view is shown
		val view = object : CASNativeView(getContextService().context) {
			override fun setNativeAd(ad: Any) {
				(ad as NativeAd).registerView(this)
			}
		}
		view.layoutParams = createLayoutParams()
		view.pendingAd = WeakReference(nativeAd)
		// Stored before onAdLoaded so getView already returns it when listeners hear of the load.
		this.view = view
		onAdLoaded()
	}

	override fun onNoAd(error: IAdLoadingError, nativeAd: NativeAd) {
		onAdFailedToLoad(error.message, 3)
	}

	override fun onShow(nativeAd: NativeAd) {
		bidUnit?.sendBillingUrl()
		onAdShown()
	}

	override fun onClick(nativeAd: NativeAd) {
		onAdClicked()
	}
}
