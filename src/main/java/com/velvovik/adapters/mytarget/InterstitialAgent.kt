/*
 * myTarget interstitial agent: the ad object is created and loaded on the main thread, its
 * listener events map to load, show, click and close callbacks, and disposal destroys it on the
 * main thread.
 */
package com.velvovik.adapters.mytarget

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.cleversolutions.ads.android.CAS
import com.my.target.ads.InterstitialAd
import com.my.target.common.models.IAdLoadingError

class InterstitialAgent(private val slotId: Int, private val bidUnit: MyTargetBiddingUnit?) :
	MediationAgent(slotId.toString()), InterstitialAd.InterstitialAdListener {

	private var ad: InterstitialAd? = null

	/**
	 * Cached only while the parent says so and an ad object exists; disposeAd clears the object,
	 * so a disposed agent is never cached.
	 */
	override fun isAdCached(): Boolean {
		return super.isAdCached() && ad != null
	}

	override fun requestAd() {
		requestMainThread()
	}

	override fun onRequestMainThread() {
		val ad = InterstitialAd(slotId, getContextService().context)
		ad.listener = this
		this.ad = ad
		val adMarkup = bidUnit?.adMarkup
		// Bid markup, when the bidding unit has it, replaces the plain slot-id load.
		if (adMarkup != null) {
			log("Load with bid: $adMarkup")
			ad.loadFromBid(adMarkup)
		} else {
			// Targeting goes only with a plain load: gender 1 and 2 pass through, while unknown 0
			// or any other value becomes -1; age is copied as is.
			ad.customParams.apply {
				setAge(CAS.targetingOptions.age)
				setGender(
					when (CAS.targetingOptions.gender) {
						1 -> 1
						2 -> 2
						else -> -1
					}
				)
			}
			ad.load()
		}
	}

	override fun onDestroyMainThread(target: Any) {
		super.onDestroyMainThread(target)
		(target as? InterstitialAd)?.destroy()
	}

	override fun disposeAd() {
		super.disposeAd()
		destroyMainThread(ad)
		ad = null
	}

	override fun showAd(activity: Activity) {
		val ad = ad
		// An agent never requested or already disposed reports not ready instead of showing.
		if (ad == null) {
			onAdNotReadyToShow()
			return
		}
		// Billing is sent before show is called, not from the display callback.
		bidUnit?.sendBillingUrl()
		ad.show(activity)
	}

	override fun onDismiss(interstitialAd: InterstitialAd) {
		onAdClosed()
	}

	override fun onDisplay(interstitialAd: InterstitialAd) {
		onAdShown()
	}

	override fun onLoad(interstitialAd: InterstitialAd) {
		onAdLoaded()
	}

	override fun onNoAd(error: IAdLoadingError, interstitialAd: InterstitialAd) {
		onAdFailedToLoad(error.message, 3)
	}

	override fun onClick(interstitialAd: InterstitialAd) {
		onAdClicked()
	}
}
