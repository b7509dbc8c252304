/*
 * Robolectric tests of the myTarget adapters. They cover server bidding against a local HTTP
 * server, bid failures caused by missing settings, and waterfall interstitial, rewarded and banner
 * units in test ad mode. The callback records events as strings in [ev], and each shown entry
 * carries cpm and price accuracy. show() clears [ev], shows the ad, waits for the SDK's ad object,
 * then clicks and dismisses it, so every show ends with "closed".
 */
package com.velvovik.adapters.mytarget

import android.app.Activity
import com.cleversolutions.ads.*
import com.my.target.ads.InterstitialAd
import com.my.target.ads.MyTargetView
import com.my.target.ads.RewardedAd
import com.my.target.common.MyTargetManager
import com.velvovik.*
import com.velvovik.internal.AdUtils
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.bidding.BiddingUnit
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MyTargetTest {
    private val ev = ArrayList<String>()
    private val cb = object : AdPaidCallback, AdLoadCallback, AdViewListener {
        override fun onShown(ad: AdStatusHandler) { ev += "shown ${ad.cpm} ${ad.priceAccuracy}" }
        override fun onClicked() { ev += "clicked" }
        override fun onComplete() { ev += "complete" }
        override fun onClosed() { ev += "closed" }
        override fun onAdLoaded(type: AdType) { ev += "$type loaded" }
        override fun onAdFailedToLoad(type: AdType, error: String) { ev += "$type $error" }
        override fun onAdViewLoaded(view: BannerContainer) { ev += "view loaded" }
        override fun onAdViewPresented(view: BannerContainer, ad: AdStatusHandler) { ev += "presented" }
        override fun onAdViewClicked(view: BannerContainer) { ev += "view clicked" }
    }
    /**
     * A bidding unit with both app_id and partner_id. The failure test also uses a unit that lacks
     * partner_id.
     */
    private val bid = unit("myTarget", "mt_bid", "45101", """{"app_id":"1234567","partner_id":8901}""", true)

    private fun listen(m: MediationManager) = (m as MediationInternalEvents).also { it.onAdLoadEvent.add(cb) }

    private fun show(m: MediationManager, a: Activity, rewarded: Boolean, ad: () -> Any?) {
        ev.clear()
        if (rewarded) m.showRewardedAd(a, cb) else m.showInterstitial(a, cb)
        // The ad object appears only after the show has been processed, so the test polls for it.
        idleUntil { ad() != null }
        (ad() as? InterstitialAd)?.apply { performClick(); dismiss() }
        (ad() as? RewardedAd)?.apply { performClick(); dismiss() }
        idleUntil { "closed" in ev }
    }

    @Test
    fun biddingWinsWithServerPriceAndSendsBilling() {
        val dir = Files.createTempDirectory("mt").toFile()
        // This file is the config for manager id mt.bid, which the manager fetches from the local
        // server through casEndpoint. Its interstitial floor 0.5 reappears as the request's
        // bidfloor.
        dir.resolve("mt.bid.json").writeText("""{"units":[$bid],"interstitialFloors":[0.5]}""")
        // A bid price of 2.5 becomes the shown cpm with accuracy 1, and also the billed price.
        val server = StandInServer(dir).apply { start(); bidPrice = 2.5 }
        try {
            val a = activity()
            setMetaData("casEndpoint" to server.baseUrl())
            val m = startManager(a, "mt.bid", false).first
            val e = listen(m)
            m.loadInterstitial()
            idleUntil { "Interstitial loaded" in ev }
            // Checks the last bid request the server received: tag id, floor, app id, device IP,
            // regs ext, and the bidder token as buyeruid.
            val body = JSONObject(server.lastBidRequest)
            val imp = body.getJSONArray("imp").getJSONObject(0)
            assertEquals("45101", imp.getString("tagid"))
            assertEquals(0.5, imp.getDouble("bidfloor"), 0.0)
            assertEquals("1234567", body.getJSONObject("app").getString("id"))
            assertEquals("127.0.0.1", body.getJSONObject("device").getString("ip"))
            assertTrue(body.getJSONObject("regs").has("ext"))
            assertEquals(MyTargetManager.getBidderToken(a),
                body.getJSONObject("user").getJSONObject("ext").getString("buyeruid"))
            val unit = e.getData(AdType.Interstitial, false, null)!!.single() as BiddingUnit
            show(m, a, false) { InterstitialAd.getShowing() }
            assertEquals(listOf("shown 2.5 1", "clicked", "closed"), ev)
            idleUntil { server.billingHits.isNotEmpty() }
            // The billing URL has its auction price macro filled by createBillingUrl with
            // 2.5.toString(), which is "2.5".
            assertEquals(listOf("/api/billing?bid=${unit.bid!!.id}&price=2.5"), server.billingHits)
        } finally {
            // Stops the server even when an assertion fails.
            server.stop()
        }
    }

    @Test
    fun bidFailsWithoutPartnerIdOrIp() {
        // The first unit lacks partner_id. The second has full settings, but this test-mode start
        // gives no IP address.
        val m = listen(startTestManager(activity(),
            unit("myTarget", "mt_np", "45102", """{"app_id":"1234567"}""", true), bid).first)
        (m as MediationManager).loadInterstitial()
        idleUntil { ev.isNotEmpty() }
        assertEquals(listOf("Interstitial ${AdUtils.errorOf(3)}"), ev)
        val units = m.getData(AdType.Interstitial, false, null)!!.map { it as BiddingUnit }
        // Errors use the "message (code)" form, here with codes 6 and 3.
        assertEquals(listOf("Endpoint is not configured properly (6)", "Ip Address can not be null (3)"),
            units.map { it.error })
        // canBid stays false, so this failure set a retry time that is still ahead of the clock.
        assertFalse(units[0].canBid())
    }

    @Test
    fun waterfallAgentsLoadShowAndFailNoFill() {
        val a = activity()
        val m = startTestManager(a, unit("myTarget", "mt", "794557")).first
        listen(m)
        m.loadInterstitial()
        m.loadRewardedAd()
        idleUntil { ev.size == 2 }
        assertTrue(m.isInterstitialReady() && m.isRewardedAdReady())
        show(m, a, false) { InterstitialAd.getShowing() }
        // Waterfall ads show at 0.001 with accuracy 0. The rewarded ad reports "complete" before
        // "clicked".
        assertEquals(listOf("shown 0.001 0", "clicked", "closed"), ev)
        show(m, a, true) { RewardedAd.getShowing() }
        assertEquals(listOf("shown 0.001 0", "complete", "clicked", "closed"), ev)
        ev.clear()
        val c = BannerContainer(a, m).apply { adListener = cb }
        a.setContentView(c)
        c.tryLoadAd()
        idleUntil { "presented" in ev }
        // The container's first child is the MyTargetView, and clicking it must reach
        // onAdViewClicked.
        c.getChildAt(0).performClick()
        idleUntil { "view clicked" in ev }
        assertTrue(c.getChildAt(0) is MyTargetView)
        assertEquals(listOf("view loaded", "presented", "view clicked"), ev)

        // Slot "0" never fills, so the load fails with error code 3.
        val nf = listen(startTestManager(a, unit("myTarget", "mt0", "0")).first)
        ev.clear()
        (nf as MediationManager).loadInterstitial()
        idleUntil { ev.isNotEmpty() }
        assertEquals(listOf("Interstitial ${AdUtils.errorOf(3)}"), ev)
        assertEquals(3, (nf.getData(AdType.Interstitial, false, null)!!.single() as MediationAgent).errorCode)
    }
}
