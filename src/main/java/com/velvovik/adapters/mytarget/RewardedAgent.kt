/*
 * Loads and shows a myTarget rewarded ad for a slot. It loads from the bidding unit's bid id when
 * one exists, and otherwise makes a regular request with CAS age and gender targeting. The ad is
 * created on the main thread through requestMainThread and destroyed through destroyMainThread.
 * SDK listener events are forwarded to the matching MediationAgent callbacks, and showing sends
 * the unit's billing URL first.
 */
package com.velvovik.adapters.mytarget

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.cleversolutions.ads.android.CAS
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd
import com.my.target.common.models.IAdLoadingError

class RewardedAgent(private val slotId: Int, private val bidUnit: MyTargetBiddingUnit?) :
	MediationAgent(slotId.toString()), RewardedAd.RewardedAdListener {

	private var ad: RewardedAd? = null

	override fun isAdCached(): Boolean {
		// Reports cached only when the base state agrees and an ad instance is still held.
		return super.isAdCached() && ad != null
	}

	override fun requestAd() {
		requestMainThread()
	}

	override fun onRequestMainThread() {
		val ad = RewardedAd(slotId, getContextService().context)
		// The listener is set before loading so that onLoad and onNoAd reach this agent.
		ad.listener = this
		this.ad = ad
		val adMarkup = bidUnit?.adMarkup
		if (adMarkup != null) {
			log("Load with bid: $adMarkup")
			ad.loadFromBid(adMarkup)
		} else {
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
		(target as? RewardedAd)?.destroy()
	}

	override fun disposeAd() {
		super.disposeAd()
		// The instance is handed to destroyMainThread before the field is nulled.
		destroyMainThread(ad)
		ad = null
	}

	override fun showAd(activity: Activity) {
		val ad = ad
		if (ad == null) {
			onAdNotReadyToShow()
			return
		}
		// Billing runs before show, and sendBillingUrl clears its URL, so a repeated show does not
		// bill twice.
		bidUnit?.sendBillingUrl()
		ad.show(activity)
	}

	override fun onDismiss(rewardedAd: RewardedAd) {
		onAdClosed()
	}

	override fun onDisplay(rewardedAd: RewardedAd) {
		onAdShown()
	}

	override fun onLoad(rewardedAd: RewardedAd) {
		onAdLoaded()
	}

	override fun onReward(reward: Reward, rewardedAd: RewardedAd) {
		onAdCompleted()
	}

	override fun onNoAd(error: IAdLoadingError, rewardedAd: RewardedAd) {
		// Load failures are reported with code 3 and the SDK's message.
		onAdFailedToLoad(error.message, 3)
	}

	override fun onClick(rewardedAd: RewardedAd) {
		onAdClicked()
	}
}
