package com.velvovik

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.MediationManager
import com.velvovik.internal.impl.ManagerBuilder
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper until [condition] holds, while the SDK's threads work */
fun idleUntil(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("Condition not reached")
}

/** Advances the clock, running what falls due */
fun advance(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    Thread.sleep(50)
    shadowOf(Looper.getMainLooper()).idle()
}

fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** The app's manifest meta-data */
fun setMetaData(vararg values: Pair<String, String>) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        .applicationInfo!!.metaData = Bundle().apply { values.forEach { putString(it.first, it.second) } }
}

fun unit(net: String, label: String, id: String, settings: String = "{}", bid: Boolean = false) =
    """{"net":"$net","label":"$label","id":"$id","settings":$settings,"bid":$bid}"""

/** Builds a manager in test ad mode with [units] as testMediationData and waits for its initialization */
fun startTestManager(
    activity: Activity,
    vararg units: String,
    id: String = "demo"
): Pair<MediationManager, InitialConfiguration> {
    setMetaData("testMediationData" to """{"units":[${units.joinToString(",")}]}""")
    return startManager(activity, id, true)
}

fun startManager(activity: Activity, id: String, testMode: Boolean): Pair<MediationManager, InitialConfiguration> {
    val configs = ArrayList<InitialConfiguration>()
    val manager = ManagerBuilder().withManagerId(id).withTestAdMode(testMode)
        .withInitListener { configs.add(it) }.build(activity)
    idleUntil { configs.isNotEmpty() }
    return manager to configs.last()
}
