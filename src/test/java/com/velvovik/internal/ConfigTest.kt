/*
 * Robolectric tests of fetching and storing the remote configuration. serve writes each named
 * config to <name>.json in a temporary folder, starts a StandInServer on it, records it so it is
 * stopped after the test, and sets the casEndpoint metadata to its base URL. The tests start
 * managers under those names and check the reported error and country with the server up, down, or
 * back again.
 */
package com.velvovik.internal

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.velvovik.activity
import com.velvovik.advance
import com.velvovik.idleUntil
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.ServiceContainer
import com.velvovik.mediation.MediationAgent
import com.velvovik.setMetaData
import com.velvovik.startManager
import com.velvovik.unit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    @get:Rule
    val dir = TemporaryFolder()
    private val servers = ArrayList<StandInServer>()

    @After
    fun stop() = servers.forEach { it.stop() }

    private fun serve(vararg configs: Pair<String, String>): StandInServer {
        configs.forEach { dir.root.resolve("${it.first}.json").writeText(it.second) }
        return StandInServer(dir.root).also { it.start(); servers += it }
            .also { setMetaData("casEndpoint" to it.baseUrl()) }
    }

    @Test
    fun appliesServerConfigThenStoredConfig() {
        val units = listOf("a", "b", "c").mapIndexed { i, l -> unit("myTarget", l, "79455$i") }
        // Floors pair with units by position (a 1.5, b 0, c 2): the interstitial data below leaves
        // out b and orders the rest by descending cpm.
        val server = serve("cfg" to """{"country":"DE","units":$units,"interstitialFloors":[1.5,0,2]}""")
        repeat(2) {
            // Cleared each round, so the second round, with the server stopped, shows that the
            // address comes back from what the first round stored.
            ServiceContainer.appTargeting.ipV4 = null
            val (manager, config) = startManager(activity(), "cfg", false)
            assertNull(config.error)
            assertEquals("DE", config.countryCode)
            assertEquals("127.0.0.1", ServiceContainer.appTargeting.ipV4)
            val data = (manager as MediationManagerImpl).getData(AdType.Interstitial, false, null)!!
            assertEquals(listOf("c" to 2.0, "a" to 1.5), data.map { (it as MediationAgent).networkInfo.label to it.cpm })
            server.stop()
        }
        // Only the first start requested the config.
        assertEquals(1, server.configRequests.size)
    }

    @Test
    fun reportsServerErrorsAndRetriesConnection() {
        // The com.late file stays in the folder, so the empty serve() below serves it again.
        val server = serve("bad" to """{"units":"x"}""", "com.late" to """{"country":"FR"}""")
        assertEquals("Not registered ID", startManager(activity(), "nobody", false).second.error)
        assertEquals("Invalid configuration", startManager(activity(), "bad", false).second.error)
        server.stop()
        val (manager, config) = startManager(activity(), "com.late", false)
        assertEquals("Connection failed", config.error)
        val heard = ArrayList<InitialConfiguration>()
        (manager as MediationManagerImpl).initEvent.add { heard += it }
        serve()
        // The manager retries on its own; within 5000 ms of advanced time it reaches the new
        // server and reports success through initEvent.
        advance(5000)
        idleUntil { heard.isNotEmpty() }
        assertNull(heard[0].error)
        assertEquals("FR", heard[0].countryCode)
        // No server again: test ad mode starts with the stored configuration
        servers.forEach { it.stop() }
        // Test ad mode with no server still reports the failure but uses the stored FR config and
        // counts as initialized.
        val (stored, offline) = startManager(activity(), "com.late", true)
        assertEquals("Connection failed", offline.error)
        assertEquals("FR", offline.countryCode)
        assertTrue((stored as MediationManagerImpl).isInitialized())
    }
}
