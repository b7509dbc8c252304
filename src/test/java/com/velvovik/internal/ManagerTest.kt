package com.velvovik.internal

import com.cleversolutions.ads.AdType
import com.velvovik.activity
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.MediationUnit
import com.velvovik.startTestManager
import com.velvovik.unit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        assertEquals(listOf(0.003, 0.002, 0.001), units.map { Math.round(it.cpm * 1000) / 1000.0 })
    }
}
