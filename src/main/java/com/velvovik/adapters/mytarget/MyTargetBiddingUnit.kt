/*
 * Builds a JSON bid request for a myTarget placement and posts it, choosing a native, banner or
 * video impression from the type flags and the ad size. A won auction notice stores a billing URL.
 * That URL is sent once by GET when an agent shows the ad, and each new bid clears it. initAgent
 * maps the ad type to the agent that loads the ad from the bid id in adMarkup.
 */
package com.velvovik.adapters.mytarget

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.my.target.common.MyTargetManager

class MyTargetBiddingUnit(type: Int, data: MediationInfo, private val slotId: Int, private val appId: String, private val partnerId: Int)
	: BiddingUnit(type, data, slotId.toString()) {

	// Native flag (8) set in the requested type
	private val isNative: Boolean = (type and 8) == 8
	/**
	 * Set only by a winning notice and cleared both at the start of each bid and after sending, so
	 * one win is billed at most once.
	 */
	private var billingUrl: String? = null

	/**
	 * The field is cleared before the request is made, so a second call sends nothing, and a call
	 * without a recorded win does nothing.
	 */
	fun sendBillingUrl() {
		val billingUrl = billingUrl ?: return
		this.billingUrl = null
		processGETRequest(billingUrl)
	}

	override fun bid(request: BidRequest) {
		// A partnerId of 0 fails the request with code 6 before any body is built.
		if (partnerId == 0) {
			onRequestFailed("Endpoint is not configured properly", 6, -1)
			return
		}
		// At least one of the IPv4 or IPv6 addresses is needed.
		if (request.targeting.ipV4 == null && request.targeting.ipV6 == null) {
			onBidRequestFailed("Ip Address can not be null")
			return
		}

		val bidderToken = MyTargetManager.getBidderToken(request.context)
		// Drops any billing URL left from an earlier auction, so it cannot be billed against this
		// new bid.
		billingUrl = null
		val root = request.createBody(0)
		request.createImp(placementId, "myTarget", "5.20.0", root)
		val adSize = request.adSize

		// A set bit 8 selects native, e.g. type 9 gives native. An unknown size or a height above
		// 180 passes true to appendNativeAd.
		if (isNative || type == 8) {
			root.key("native").`object`().let {
				request.appendNativeAd(adSize == null || adSize.height > 180, it)
				root.endObject()
			}
		} else if (adSize != null) {
			root.key("banner").`object`().let {
				request.appendBanner(it)
				root.endObject()
			}
		} else {
			// Without a size, type 2 adds a banner object plus instl 1 next to the video object,
			// while other types get the video object only.
			if (type == 2) {
				root.key("banner").`object`().let {
					it.key("pos").value(7)
					request.appendScreenSizeDP(it)
					root.endObject()
				}
				root.key("instl").value(1)
			}
			root.key("video").`object`().let {
				request.appendScreenSizeDP(it)
				it.key("mimes").array().let { a ->
					a.value("video/mp4")
					a.endArray()
				}
				it.key("minduration").value(5)
				it.key("maxduration").value(60)
				it.key("companiontype").value(1)
				it.key("protocols").array().let { a ->
					a.value(3)
					a.value(4)
					a.endArray()
				}
				// Type 4 sends skip 0 and every other type sends 1.
				it.key("skip").value(if (type == 4) 0 else 1)
				it.key("pos").value(7)

				it.key("companionad").array().let { a ->
					a.`object`().let { k ->
						k.key("id").value(auctionId)
						k.key("btype").array().let { ba ->
							ba.value(4)
							ba.endArray()
						}
						k.key("pos").value(4)
						a.endObject()
					}
					a.endArray()
				}
				root.endObject()
			}
		}
		request.endImp(root)

		// Each of these helpers opens an object that has to be closed before the next key is
		// written.
		request.createApp(appId, "", root).endObject()

		request.createUser(root, "buyeruid" to bidderToken).endObject()

		root.key("ext").`object`().let {
			it.key("pid").value(partnerId)
			root.endObject()
		}

		// The last endObject closes the root object opened by createBody.
		processPOSTRequest("https://ad.mail.ru/api/bid", root.endObject().toString())
	}

	override val adMarkup: String?
		get() = bid?.id

	// Demo bids without a price report a fixed CPM
	override val cpm: Double
		get() {
			val cpm = super.cpm
			// Only a present bid with a price of exactly 0.0 in demo mode is replaced; a zero
			// price outside demo mode stays 0.0.
			return if (bid != null && cpm == 0.0 && isDemo()) 9.9 else cpm
		}

	override fun initAgent(): MediationAgent {
		// Types other than 1, 2 and 4 throw NotImplementedError.
		return when (type) {
			1 -> if (isNative) NativeAgent(slotId, this) else BannerAgent(slotId, this)
			2 -> InterstitialAgent(slotId, this)
			4 -> RewardedAgent(slotId, this)
			else -> throw NotImplementedError()
		}
	}

	override fun sendNotice(notice: AuctionNotice) {
		// The winning price goes into the billing URL. A losing notice leaves the field unchanged,
		// and bid already cleared it.
		if (notice.isWon) {
			billingUrl = bid?.createBillingUrl(notice.price)
		}
		super.sendNotice(notice)
	}
}
