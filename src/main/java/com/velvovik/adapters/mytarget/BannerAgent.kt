/*
 * myTarget banner agent: the view is built and loaded on the main thread, its listener events
 * become agent callbacks, and disposal destroys the view on the main thread.
 */
package com.velvovik.adapters.mytarget

import com.velvovik.mediation.MediationBannerAgent
import com.my.target.ads.MyTargetView
import com.my.target.common.models.IAdLoadingError

class BannerAgent(private val slotId: Int, private val bidUnit: MyTargetBiddingUnit?) :
	MediationBannerAgent(slotId.toString()), MyTargetView.MyTargetViewListener {

	private var view: MyTargetView? = null

	override fun getView(): MyTargetView? {
		return view
	}

	override fun requestAd() {
		requestMainThread()
	}

	/**
	 * Reached through requestMainThread. sizeId 1 gives 728x90, 2 gives 300x250, and any other
	 * value 320x50.
	 */
	override fun onRequestMainThread() {
		val view = MyTargetView(getContextService().context)
		view.setSlotId(slotId)
		view.setAdSize(
			when (sizeId) {
				1 -> MyTargetView.AdSize.ADSIZE_728x90
				2 -> MyTargetView.AdSize.ADSIZE_300x250
				else -> MyTargetView.AdSize.ADSIZE_320x50
			}
		)
		view.layoutParams = createLayoutParams()
		view.listener = this
		this.view = view
		// With bid markup from the bidding unit the view loads from that bid; with no unit, as
		// MyTargetAdapter.initAgent passes, it always loads by slot id.
		val adMarkup = bidUnit?.adMarkup
		if (adMarkup != null) {
			log("Load with bid: $adMarkup")
			view.loadFromBid(adMarkup)
		} else {
			view.load()
		}
	}

	override fun onDestroyMainThread(target: Any) {
		super.onDestroyMainThread(target)
		(target as? MyTargetView)?.destroy()
	}

	/**
	 * The view is handed to destroyMainThread and then dropped, so getView returns null from here
	 * on.
	 */
	override fun disposeAd() {
		super.disposeAd()
		destroyMainThread(view)
		view = null
	}

	override fun onLoad(view: MyTargetView) {
		onAdLoaded()
	}

	override fun onNoAd(error: IAdLoadingError, view: MyTargetView) {
		onAdFailedToLoad(error.message, 3)
	}

	override fun onShow(view: MyTargetView) {
		// The bid's billing URL is sent before onAdShown whenever the view reports a show.
		bidUnit?.sendBillingUrl()
		onAdShown()
	}

	override fun onClick(view: MyTargetView) {
		onAdClicked()
	}
}
