/*
 * Robolectric tests of the IronSource adapters in test ad mode. One test covers a bidding unit:
 * its fixed price, its OpenRTB price, and banner containers that contend for one instance. The
 * other covers demand-only instances that show by instance id and refuse a second user. A shared
 * callback appends every load, show, revenue and banner event to [ev] as a string, so each test
 * can assert exact order. onShowEvent adds the unit's raw event names, which the second test
 * separates by their upper-case first letter.
 */
package com.velvovik.adapters.ironsource

import com.cleversolutions.ads.*
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.velvovik.*
import com.velvovik.internal.AdUtils
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.MediationUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IronSourceTest {
    private val ev = ArrayList<String>()
    private val cb = object : AdPaidCallback, AdLoadCallback, AdViewListener, MediationInternalEvents.Handler {
        override fun onShown(ad: AdStatusHandler) { ev += "shown" }
        override fun onAdRevenuePaid(ad: AdStatusHandler) { ev += "paid ${ad.cpm} ${ad.priceAccuracy} ${ad.identifier}" }
        override fun onClicked() { ev += "clicked" }
        override fun onComplete() { ev += "complete" }
        override fun onClosed() { ev += "closed" }
        override fun onAdLoaded(type: AdType) { ev += "$type loaded" }
        override fun onAdFailedToLoad(type: AdType, error: String) { ev += "$type $error" }
        override fun onAdViewLoaded(view: BannerContainer) { ev += "${view.size.height} loaded" }
        override fun onAdViewFailed(view: BannerContainer, error: String) { ev += "${view.size.height} $error" }
        override fun onAdViewPresented(view: BannerContainer, ad: AdStatusHandler) { ev += "presented ${ad.cpm}" }
        override fun onLoadEvent(unit: MediationUnit, error: String?) {}
        override fun onShowEvent(unit: MediationUnit, event: String) { ev += event }
    }

    private fun start(vararg units: String): MediationInternalEvents {
        // Each unit's "KEY" settings placeholder becomes a JSON object holding the AppKey.
        val m = startTestManager(activity(), *units.map { it.replace("KEY", """{"AppKey":"85460dcd"}""") }.toTypedArray())
        return (m.first as MediationInternalEvents).also { it.onAdLoadEvent.add(cb) }
    }

    /**
     * single() fails unless exactly one unit of the placement is a [T].
     */
    private inline fun <reified T> MediationInternalEvents.unit(type: AdType, size: AdSize? = null) =
        getData(type, false, size)!!.filterIsInstance<T>().single()

    @Test
    fun levelPlayBidsWithFloorAndPricesFromRevenue() {
        // One bidding unit with id "0" and two waterfall units.
        val m = start(unit("IronSource", "is_bid", "0", "KEY", true),
            unit("IronSource", "is_a", "", "KEY"), unit("IronSource", "is_b", "", "KEY"))
        val a = activity()
        (m as MediationManager).loadInterstitial()
        idleUntil { ev.isNotEmpty() }
        val unit = m.unit<IronSourceBiddingUnit>(AdType.Interstitial)
        // The first bid prices at 0.003 with accuracy 1. After rebidding through OpenRtbBidRequest
        // below, the accuracy becomes 2.
        assertEquals(0.003, unit.cpm, 1e-9)
        assertEquals(1, unit.priceAccuracy)
        // Passing true asks for the loaded agent, which here is the bid agent.
        assertTrue(m.getData(AdType.Interstitial, true, null)!!.single() is InterstitialBidAgent)
        ev.clear()
        m.showInterstitial(a, cb)
        idleUntil { "closed" in ev }
        // The revenue line shows cpm, price accuracy and identifier, in that order.
        assertEquals(listOf("shown", "paid 0.003 1 bidder", "closed"), ev)

        val rewarded = m.unit<IronSourceBiddingUnit>(AdType.Rewarded)
        for ((u, price) in listOf(unit to 0.003, rewarded to 0.001)) {
            // Clearing the bid makes the wait below stop only on the new bid.
            u.bid = null
            OpenRtbBidRequest(a, null).bidUnit(u, 0.0)
            idleUntil { u.bid != null }
            assertEquals(price, u.cpm, 1e-9)
            assertEquals(2, u.priceAccuracy)
        }

        ev.clear()
        // The container heights, 50 and 250, label their events in [ev].
        val (c1, c2) = listOf(AdSize.BANNER, AdSize.MEDIUM_RECTANGLE).map { BannerContainer(a, m, it).apply { adListener = cb } }
        c1.tryLoadAd()
        idleUntil { ev.isNotEmpty() }
        c2.tryLoadAd()
        idleUntil { ev.size == 2 }
        // Both containers use the one bidding instance. While the first holds it, the second fails
        // to load.
        assertEquals(listOf("50 loaded", "250 ${AdUtils.errorOf(3)}"), ev)
        // The unit's error uses the "message (code)" format that onRequestFailed builds, here with
        // code 0.
        assertEquals("Instance already used (0)", m.unit<IronSourceBiddingUnit>(AdType.Banner, c2.size).error)
        a.setContentView(c1)
        idleUntil { ev.size == 4 }
        // Once the first banner is presented, the retry below lets the second container load.
        assertEquals("presented 0.003", ev[2])
        c2.tryLoadAd()
        idleUntil { ev.size == 5 }
        assertEquals("250 loaded", ev[4])
        a.setContentView(c2)
        // Replacing the first banner waits until AdapterUtils clears its shared layout reference.
        idleUntil { AdapterUtils.getSharedLayoutRef() == null }
    }

    @Test
    fun demandOnlyShowsByInstanceAndRefusesBusyInstance() {
        val m = start(unit("IronSource", "is_inter", "do13", "KEY"))
        val a = activity()
        // Turns each impression into a click callback for the same instance, so every shown ad
        // also reports a click.
        val clicker = ImpressionDataListener {
            when (it.adUnit) {
                "INTERSTITIAL" -> DemandOnlyInterstitialAdapter.onInterstitialAdClicked(it.instanceId)
                "REWARDED_VIDEO" -> DemandOnlyRewardedAdapter.onRewardedVideoAdClicked(it.instanceId)
                else -> DemandOnlyBannerAdapter.onBannerAdClicked(it.instanceId)
            }
        }
        IronSource.addImpressionDataListener(clicker)
        (m as MediationManager).loadInterstitial()
        m.loadRewardedAd()
        idleUntil { ev.size == 2 }
        ev.clear()
        m.showInterstitial(a, cb)
        idleUntil { "closed" in ev }
        m.showRewardedAd(a, cb)
        idleUntil { ev.count { it == "closed" } == 2 }
        // Both formats pay 0.001 with accuracy 0 under instance id do13. Only the rewarded ad adds
        // "complete".
        assertEquals(listOf("shown", "paid 0.001 0 do13", "clicked", "closed", "shown", "paid 0.001 0 do13", "clicked", "complete", "closed"), ev)
        // The closed interstitial released its instance
        assertFalse(DemandOnlyInterstitialAdapter.isActive(m.unit<MediationAgent>(AdType.Interstitial)))

        ev.clear()
        val (c1, c2) = listOf(AdSize.BANNER, AdSize.LEADERBOARD).map { BannerContainer(a, m, it).apply { adListener = cb } }
        c1.tryLoadAd()
        idleUntil { ev.isNotEmpty() }
        c2.tryLoadAd()
        idleUntil { ev.size == 2 }
        assertEquals(listOf("50 loaded", "90 ${AdUtils.errorOf(3)}"), ev)
        // The demand-only error has no "(code)" suffix, unlike the bidding unit's error.
        assertEquals("Instance already used", m.unit<MediationAgent>(AdType.Banner, c2.size).error)
        // Registers cb for the first banner's show events, so its upper-case event names reach
        // [ev].
        m.setHandler(cb, AdType.Banner, c1.size)
        a.setContentView(c1)
        idleUntil { "Clicked" in ev }
        IronSource.removeImpressionDataListener(clicker)
        // Drops the two load entries and keeps only the raw show events.
        assertEquals(listOf("TryShow", "Shown", "Impression", "Clicked"), ev.drop(2).filter { it[0].isUpperCase() })
    }
}
