package com.velvovik.mediation.bidding

import org.json.JSONObject

class BidResponse(
    val id: String?,
    /** CPM in USD */
    val price: Double,
    private val billingUrl: String? = null
) {
    constructor(price: Double) : this(null, price)

    /** The billing URL with the auction price filled in */
    fun createBillingUrl(price: Double): String? {
        return billingUrl?.replace("\${AUCTION_PRICE}", price.toString())
    }

    companion object {
        /** The first bid of an OpenRTB response, or null for no bid */
        fun fromOpenRtb(json: JSONObject): BidResponse? {
            val bid = json.optJSONArray("seatbid")?.optJSONObject(0)
                ?.optJSONArray("bid")?.optJSONObject(0) ?: return null
            return BidResponse(bid.optString("id"), bid.optDouble("price", 0.0), bid.optString("burl", "").ifEmpty { null })
        }
    }
}
