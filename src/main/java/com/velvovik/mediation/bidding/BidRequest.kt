/*
 * Declares the writer of an OpenRTB bid request built in an org.json JSONStringer: createBody
 * takes no stringer and returns one, and every other create, append or end method takes a stringer
 * and returns one, so the parts (app, impression, device, regs, user) can be chained. The
 * properties expose the context, size, auction id, floor and targeting. JSONStringer throws
 * JSONException when keys, values or nesting arrive out of order, so the calls must open and close
 * objects in sequence.
 */
package com.velvovik.mediation.bidding

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.services.AppTargeting
import org.json.JSONStringer

/**
 * Writes the OpenRTB bid request of a bidding unit.
 */
interface BidRequest {
    val context: Context
    val adSize: AdSize?
    val auctionId: String
    val targeting: AppTargeting
    val floor: Double
    val advertId: String
    val floorStr: String
    val isValidUserIP: Boolean

    fun createApp(id: String, publisherId: String, source: JSONStringer): JSONStringer
    fun appendAppInfo(source: JSONStringer): JSONStringer
    fun createImp(
        placementId: String,
        displayManager: String?,
        displayManagerVersion: String?,
        source: JSONStringer
    ): JSONStringer
    fun appendImpInfo(source: JSONStringer): JSONStringer
    fun endImp(source: JSONStringer): JSONStringer
    fun createBody(auctionType: Int): JSONStringer
    fun appendBodyInfo(source: JSONStringer): JSONStringer
    fun appendDeviceInfo(source: JSONStringer): JSONStringer
    fun appendBanner(content: JSONStringer): JSONStringer
    fun appendBanner(size: AdSize?, content: JSONStringer): JSONStringer
    fun appendNativeAd(withVideo: Boolean, source: JSONStringer): JSONStringer
    fun appendRegsInfo(source: JSONStringer): JSONStringer
    fun appendScreenSize(source: JSONStringer): JSONStringer
    fun appendScreenSizeDP(source: JSONStringer): JSONStringer
    fun appendUserInfo(source: JSONStringer): JSONStringer
    fun createUser(source: JSONStringer, vararg ext: Pair<String, Any>): JSONStringer
}
