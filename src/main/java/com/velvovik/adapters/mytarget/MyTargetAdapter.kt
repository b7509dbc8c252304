/*
 * Builds myTarget agents and bidding units from a mediation unit's settings. Initialization needs
 * no SDK call and reports ready at once. Every agent and bidding unit gets the slot id parsed from
 * the unit's identifier.
 */
package com.velvovik.adapters.mytarget

import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.NotFoundIDException
import com.velvovik.mediation.bidding.BiddingUnit
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

/**
 * The unit's identifier is the myTarget slot id; bidding units read "app_id" and "partner_id" from its settings.
 */
class MyTargetAdapter : MediationAdapter("myTarget") {

	override fun initMain(info: MediationInfo) {
		onInitialized()
	}

	/**
	 * The slot id is parsed before the type check, so a bad id throws even for an unsupported
	 * type. These agents get no bidding unit and load by slot id; Native throws.
	 */
	override fun initAgent(type: AdType, info: MediationInfo, size: AdSize?): MediationAgent {
		val slotId = readSlotId(info)
		return when (type) {
			AdType.Banner -> BannerAgent(slotId, null)
			AdType.Interstitial -> InterstitialAgent(slotId, null)
			AdType.Rewarded -> RewardedAgent(slotId, null)
			else -> throw IllegalArgumentException("$type ads are not supported")
		}
	}

	override fun initBidding(type: AdType, info: MediationInfo, size: AdSize?): BiddingUnit {
		val settings = info.readSettings()
		return MyTargetBiddingUnit(
			type.toFlag(), info, readSlotId(info),
			settings.optString("app_id"), settings.optInt("partner_id")
		)
	}

	override fun getVersionAndVerify(): String {
		return "5.20.0"
	}

	/**
	 * "1234" gives 1234; a non-numeric identifier or one beyond Int range throws
	 * NotFoundIDException.
	 */
	private fun readSlotId(info: MediationInfo): Int {
		return info.identifier.toIntOrNull() ?: throw NotFoundIDException("Slot id is not a number: ${info.identifier}")
	}
}
