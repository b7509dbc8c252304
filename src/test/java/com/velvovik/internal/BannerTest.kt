/*
 * Robolectric test of banner refresh: load starts a test-mode manager with one myTarget unit, puts
 * a BannerContainer with refreshInterval 2 into the activity and waits for the first presentation.
 * Callbacks are logged to events, and the tests count "loaded" entries after advancing the clock.
 * manager and container are set only in load, so each test calls it first.
 */
package com.velvovik.internal

import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.velvovik.activity
import com.velvovik.advance
import com.velvovik.idleUntil
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.startTestManager
import com.velvovik.unit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    /**
     * Log in arrival order: "loaded" and "presented" as literals and a failure as its error text,
     * so a test can compare the whole list.
     */
    private val events = ArrayList<String>()
    private val activity = activity()
    private lateinit var manager: MediationManager
    private lateinit var container: BannerContainer

    private fun loaded() = events.count { it == "loaded" }

    private fun load(id: String) {
        manager = startTestManager(activity, unit("myTarget", "mt_banner", "794557"), id = id).first
        container = BannerContainer(activity, manager, AdSize.BANNER).apply {
            refreshInterval = 2
            adListener = object : AdViewListener {
                override fun onAdViewLoaded(view: BannerContainer) { events += "loaded" }
                override fun onAdViewFailed(view: BannerContainer, error: String) { events += error }
                override fun onAdViewPresented(view: BannerContainer, ad: AdStatusHandler) { events += "presented" }
            }
        }
        activity.setContentView(container)
        container.tryLoadAd()
        idleUntil { "presented" in events }
    }

    /**
     * Advances by millis, idles only if fewer than count loads are logged, then asserts the exact
     * count, which also catches extra loads.
     */
    private fun assertLoadsAfter(millis: Long, count: Int) {
        advance(millis)
        if (loaded() < count) idleUntil { loaded() == count }
        assertEquals(count, loaded())
    }

    @Test
    fun showsAndRefreshesUntilHiddenOrDetached() {
        load("banner1")
        val agent = (manager as MediationInternalEvents).getData(AdType.Banner, false, AdSize.BANNER)!!
            .single() as MediationBannerAgent
        assertSame(agent.view, container.getChildAt(0))
        assertLoadsAfter(1000, 1)
        // At 2000 ms of advanced time one refresh arrives, matching the interval of 2.
        assertLoadsAfter(1000, 2)
        assertSame(agent.view, container.getChildAt(0))
        assertEquals(2, events.count { it == "presented" })
        assertLoadsAfter(1000, 2)
        container.visibility = View.GONE
        // While hidden, no refresh happens in 3000 ms; once visible again, one follows within 2000
        // ms.
        assertLoadsAfter(3000, 2)
        container.visibility = View.VISIBLE
        assertLoadsAfter(2000, 3)
        (container.parent as ViewGroup).removeView(container)
        assertLoadsAfter(3000, 3)
    }

    @Test
    fun disabledBannersFail() {
        load("banner2")
        manager.setEnabled(AdType.Banner, false)
        advance(1000)
        // Within 1000 ms of disabling, the listener gets error 1002 and the ad view is taken out
        // of the container.
        assertEquals(listOf("loaded", "presented", AdUtils.errorOf(1002)), events)
        assertEquals(0, container.childCount)
    }
}
