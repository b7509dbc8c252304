/*
 * Robolectric tests of interstitial and rewarded shows through a manager from startMyTarget, which
 * also returns a recorder of callbacks. Loads wait on the recorder for a named event, shows go
 * through showAndClose, and checks compare only the events recorded after a saved index. Tests
 * that change CAS.settings or the currency rate put back 0, false or 1.0 in finally, since those
 * settings outlive the test.
 */
package com.velvovik.internal

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.velvovik.activity
import com.velvovik.idleUntil
import com.velvovik.internal.content.AdStatusInfo
import com.velvovik.internal.services.ServiceContainer
import com.velvovik.startMyTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullscreenTest {

    @Test
    fun showsInterstitialWithCallbacksInOrder() {
        val act = activity()
        val (manager, rec) = startMyTarget(act, "794557")
        rec.await("loaded Interstitial") { manager.loadInterstitial() }
        assertTrue(manager.isInterstitialReady())
        // Index of the first event after the load, so only the show's callbacks are compared.
        val from = rec.events.size
        rec.showAndClose { manager.showInterstitial(act, it) }
        assertEquals(listOf("shown", "clicked", "closed"), rec.events.drop(from))
    }

    @Test
    fun interstitialShowErrors() {
        val act = activity()
        val (manager, rec) = startMyTarget(act, "794557")
        // Nothing is loaded yet, so the show fails with 1001.
        rec.await(AdUtils.errorOf(1001)) { manager.showInterstitial(act, rec) }
        manager.setEnabled(AdType.Interstitial, false)
        // setEnabled takes effect later, so the test waits for the flag.
        idleUntil { !manager.isEnabled(AdType.Interstitial) }
        rec.await(AdUtils.errorOf(1002)) { manager.showInterstitial(act, rec) }
        // Re-enabling starts a load without a loadInterstitial call.
        rec.await("loaded Interstitial") { manager.setEnabled(AdType.Interstitial, true) }
        rec.showAndClose { manager.showInterstitial(act, it) }
        rec.await("loaded Interstitial") { manager.loadInterstitial() }
        // An interval of 60 just after a show makes the loaded ad not ready and the show fail with
        // 2001.
        CAS.settings.interstitialInterval = 60
        try {
            assertFalse(manager.isInterstitialReady())
            rec.await(AdUtils.errorOf(2001)) { manager.showInterstitial(act, rec) }
        } finally {
            CAS.settings.interstitialInterval = 0
        }
    }

    @Test
    fun rewardedCompletesBeforeCloseOrFallsBackToInterstitial() {
        val act = activity()
        val (manager, rec) = startMyTarget(act, "794557")
        rec.await("loaded Rewarded") { manager.loadRewardedAd() }
        assertTrue(manager.isRewardedAdReady())
        var from = rec.events.size
        rec.showAndClose { manager.showRewardedAd(act, it) }
        assertEquals(listOf("shown", "complete", "clicked", "closed"), rec.events.drop(from))
        rec.await("loaded Interstitial") { manager.loadInterstitial() }
        assertFalse(manager.isRewardedAdReady())
        // With this setting, a loaded interstitial makes rewarded ready and is shown in its place,
        // with no complete event.
        CAS.settings.setAllowInterstitialAdsWhenVideoCostAreLower(true)
        try {
            assertTrue(manager.isRewardedAdReady())
            from = rec.events.size
            rec.showAndClose { manager.showRewardedAd(act, it) }
            assertEquals(listOf("shown", "clicked", "closed"), rec.events.drop(from))
            assertEquals(AdType.Interstitial, rec.shown.last().first.adType)
        } finally {
            CAS.settings.setAllowInterstitialAdsWhenVideoCostAreLower(false)
        }
    }

    @Test
    fun impressionDataOfShownAgents() {
        ServiceContainer.currency.rate = 2.0
        try {
            val act = activity()
            // A second unit "0" is added; the impressions still come from 794557.
            val (manager, rec) = startMyTarget(act, "794557", "0")
            repeat(2) {
                rec.await("loaded Interstitial") { manager.loadInterstitial() }
                rec.showAndClose { manager.showInterstitial(act, it) }
            }
            val (first, depth, lifetime) = rec.shown[0]
            val (second, depth2, lifetime2) = rec.shown[1]
            assertEquals("myTarget" to "794557", first.network to first.identifier)
            // floor 0.002 USD cpm at rate 2
            assertEquals(0.004, first.cpm, 1e-9)
            // Revenue of one impression is cpm over a thousand: 0.004 / 1000 = 4e-6.
            assertEquals(4e-6, (second as AdStatusInfo).revenue, 1e-12)
            assertEquals(depth + 1, depth2)
            // Each show raises depth by one and lifetime revenue by that show's 4e-6.
            assertEquals(lifetime + 4e-6, lifetime2, 1e-12)
        } finally {
            ServiceContainer.currency.rate = 1.0
        }
    }

    @Test
    fun statusInfoHidesUndisclosedRevenueAndAdMobExchange() {
        // A banner status with the given network, id and accuracy and 0.5 as its last argument.
        val info = { net: String, id: String, accuracy: Int ->
            AdStatusInfo(AdType.Banner, net, id, null, accuracy, 0.5)
        }
        // Accuracy 2 hides the revenue as 0.0; accuracy 1 reports the 0.5.
        assertEquals(0.0, info("myTarget", "1", 2).revenue, 0.0)
        assertEquals(0.5, info("myTarget", "1", 1).revenue, 0.0)
        // An AdMob id starting with a slash is reported as DSPExchange; a ca-app-pub id keeps
        // AdMob.
        assertEquals("DSPExchange", info("AdMob", "/6499/example", 0).network)
        assertEquals("AdMob", info("AdMob", "ca-app-pub-1", 0).network)
    }
}
