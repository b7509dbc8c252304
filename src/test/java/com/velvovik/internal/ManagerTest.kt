/*
 * Robolectric tests of the mediation manager: test ad mode startup, per-type enable flags, ads
 * shown when the user returns to the app, last-page content, and debug data with handler events.
 * Managers come from startTestManager or startMyTarget, and tests wait with idleUntil or the
 * recorder's await and showAndClose. sync is used around lifecycle changes so the manager's posted
 * work has run before the next step or assertion.
 */
package com.velvovik.internal

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.velvovik.AdRecorder
import com.velvovik.activity
import com.velvovik.adapters.mytarget.MyTargetAdapter
import com.velvovik.advance
import com.velvovik.idleUntil
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASHandler
import com.velvovik.startMyTarget
import com.velvovik.startTestManager
import com.velvovik.unit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Vector
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ManagerTest {

    @Test
    fun initializesInTestAdModeWithDescendingFloors() {
        val (manager, config) = startTestManager(
            activity(),
            unit("myTarget", "mt_inter", "794557"),
            unit("IronSource", "is_inter", "7", """{"AppKey":"85460dcd"}"""),
            unit("CrossPromo", "promo", "com.example.game", """{"alias":"com.example.game"}""")
        )
        assertNull(config.error)
        val units = (manager as MediationInternalEvents).getData(AdType.Interstitial, false, null)!!
            .map { it as MediationUnit }
        assertEquals(3, units.size)
        // In test ad mode the units get descending cpms, compared after rounding to three places,
        // so 0.0029996, for example, becomes 0.003.
        assertEquals(listOf(0.003, 0.002, 0.001), units.map { Math.round(it.cpm * 1000) / 1000.0 })
        // Each caller waiting for a network's start hears when it is ready
        val ready = Vector<Int>()
        val adapter = MyTargetAdapter()
        adapter.initialize(MediationInfo()) { ready += 1 }
        adapter.initialize(MediationInfo()) { ready += 2 }
        // The wait ends only when both initialize calls on the one adapter have run their
        // callbacks.
        idleUntil { ready.size == 2 }
    }

    @Test
    fun setEnabledPersistsFlagsAndReloads() {
        val (manager, rec) = startMyTarget(activity(), "794557")
        manager.setEnabled(AdType.Rewarded, false)
        manager.setEnabled(AdType.Interstitial, false)
        // Flags change later; once interstitial reads false, rewarded, which was set before it, is
        // checked without another wait.
        idleUntil { !manager.isEnabled(AdType.Interstitial) }
        assertFalse(manager.isEnabled(AdType.Rewarded))
        rec.await("failed Interstitial") { manager.loadInterstitial() }
        // Re-enabling loads the interstitial without an explicit load call.
        rec.await("loaded Interstitial") { manager.setEnabled(AdType.Interstitial, true) }
        assertTrue(manager.isEnabled(AdType.Interstitial))
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.velvovik.sdk", Context.MODE_PRIVATE)
        // With rewarded still off and the rest on, the stored enabledTypes value is 3.
        assertEquals(3, prefs.getInt("enabledTypes", 0))
    }

    @Test
    fun appReturnAdsShowUnlessSkippedOrDisabled() {
        // A real activity controller, so the test can drive pause, stop, restart, resume and
        // recreate.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val (manager, rec) = startMyTarget(activity.get(), "794557")
        val onReturn = AdRecorder()
        val leaveAndReturn = { sync(); activity.pause().stop().restart().resume(); sync() }
        manager.enableAppReturnAds(onReturn)
        rec.await("loaded Interstitial") { manager.loadInterstitial() }
        // A screen rotation is no return to the app
        activity.recreate()
        sync()
        // The first return after this call shows nothing; the second, below, shows the loaded
        // interstitial to onReturn.
        manager.skipNextAppReturnAds()
        leaveAndReturn()
        onReturn.showAndClose { leaveAndReturn() }
        rec.await("loaded Interstitial") { manager.loadInterstitial() }
        // After disabling, a return shows nothing, so the newly loaded interstitial stays ready.
        manager.disableAppReturnAds()
        leaveAndReturn()
        // onReturn heard one show in all, across the rotation and three returns.
        assertEquals(listOf("shown", "clicked", "closed"), onReturn.events)
        assertTrue(manager.isInterstitialReady())
    }

    @Test
    fun lastPageAdContentNeedsDestinationUrl() {
        val manager = startTestManager(activity()).first
        val content = LastPageAdContent("Game", "Play now", "https://example.com/game", null, null)
        // Null is set first, so the null read below shows that the empty-URL copy was not kept.
        manager.lastPageAdContent = null
        manager.lastPageAdContent = content.copy(destinationURL = "")
        assertNull(manager.lastPageAdContent)
        manager.lastPageAdContent = content
        assertEquals(content, manager.lastPageAdContent)
    }

    @Test
    fun debugDataAndHandlerEvents() {
        val activity = activity()
        // Unit "0" fails to load and "794557" loads, as the handler log shows.
        val (manager, rec) = startMyTarget(activity, "0", "794557")
        val events = manager as MediationInternalEvents
        val heard = CopyOnWriteArrayList<String>()
        // The handler is set for interstitials with no size; each entry is the unit's text
        // followed by its event.
        events.setHandler(object : MediationInternalEvents.Handler {
            override fun onLoadEvent(unit: MediationUnit, error: String?) {
                heard += "$unit " + if (error == null) "Loaded" else "Failed"
            }

            override fun onShowEvent(unit: MediationUnit, event: String) {
                heard += "$unit $event"
            }
        }, AdType.Interstitial, null)
        rec.await("loaded Interstitial") { manager.loadInterstitial() }
        val data = { type: AdType, loaded: Boolean -> events.getData(type, loaded, null)!!.map { it.toString() } }
        assertEquals(listOf("myTarget:0", "myTarget:794557"), data(AdType.Interstitial, false))
        assertEquals(listOf("myTarget:794557"), data(AdType.Interstitial, true))
        // Rewarded holds the same two units with none loaded, since only the interstitial was
        // requested.
        assertEquals(listOf("myTarget:0", "myTarget:794557"), data(AdType.Rewarded, false))
        assertEquals(emptyList<String>(), data(AdType.Rewarded, true))
        rec.showAndClose { manager.showInterstitial(activity, it) }
        val shown = listOf("Loaded", "TryShow", "Shown", "Impression", "Clicked", "Closed").map { "myTarget:794557 $it" }
        // The failed load comes first, then the loaded unit's load and its show events in order.
        assertEquals(listOf("myTarget:0 Failed") + shown, heard)
    }

    /** Waits for the jobs posted to the SDK thread so far and what they post to the main thread */
    private fun sync() {
        var done = false
        CASHandler.post { done = true }
        idleUntil { done }
        advance(0)
    }
}
