package com.velvovik

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.MediationManager
import com.my.target.ads.InterstitialAd
import com.my.target.ads.RewardedAd
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.internal.impl.ManagerBuilder
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper until [condition] holds, while the SDK's threads work */
fun idleUntil(condition: () -> Boolean) {
    // Up to 1000 rounds of 10 ms, about 10 seconds, before the test fails.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Sleeps so the SDK and IO threads can post their work back to the main looper.
        Thread.sleep(10)
    }
    fail("Condition not reached")
}

/** Advances the clock, running what falls due */
fun advance(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    // Gives background threads about 200 ms to post the results of the jobs that fell due.
    repeat(10) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** The app's manifest meta-data */
fun setMetaData(vararg values: Pair<String, String>) {
    val app = RuntimeEnvironment.getApplication()
    // Replaces all the meta-data, so each call must pass every value the test needs.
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
    // All units are joined into a single units array of the test meta-data.
    setMetaData("testMediationData" to """{"units":[${units.joinToString(",")}]}""")
    return startManager(activity, id, true)
}

fun startManager(activity: Activity, id: String, testMode: Boolean): Pair<MediationManager, InitialConfiguration> {
    val configs = ArrayList<InitialConfiguration>()
    val manager = ManagerBuilder().withManagerId(id).withTestAdMode(testMode)
        .withInitListener { configs.add(it) }.build(activity)
    idleUntil { configs.isNotEmpty() }
    // Takes the last notice, since listeners may be told more than once before initialization
    // completes.
    return manager to configs.last()
}

/** Records a manager's load events and a fullscreen ad's callbacks in order */
class AdRecorder : AdCallback, AdLoadCallback {
    val events = ArrayList<String>()
    /** Each shown ad with its impression depth and lifetime revenue when shown */
    val shown = ArrayList<Triple<AdStatusHandler, Int, Double>>()
    override fun onAdLoaded(type: AdType) { events += "loaded $type" }
    override fun onAdFailedToLoad(type: AdType, error: String) { events += "failed $type" }
    /**
     * Depth and revenue are read at the moment of the show, because later shows change them.
     */
    override fun onShown(ad: AdStatusHandler) { events += "shown"; shown += Triple(ad, ad.impressionDepth, ad.lifetimeRevenue) }
    override fun onShowFailed(message: String) { events += message }
    override fun onClicked() { events += "clicked" }
    override fun onComplete() { events += "complete" }
    override fun onClosed() { events += "closed" }

    /** Runs [action] and waits until it records [event] */
    fun await(event: String, action: () -> Unit) {
        // Only events after this point count, so an identical earlier event does not end the wait.
        val from = events.size
        action()
        idleUntil { event in events.drop(from) }
    }

    /** Shows with [show], then clicks and closes the stand-in's ad */
    fun showAndClose(show: (AdCallback) -> Unit) {
        await("shown") { show(this) }
        await("closed") {
            // Tries the showing interstitial first, then the showing rewarded ad.
            InterstitialAd.getShowing()?.apply { performClick(); dismiss() }
                ?: RewardedAd.getShowing().apply { performClick(); dismiss() }
        }
    }
}

/** A test manager with myTarget waterfall units of [slots] (slot "0" has no fill) and a recorder of its loads */
fun startMyTarget(activity: Activity, vararg slots: String): Pair<MediationManager, AdRecorder> {
    val manager = startTestManager(activity, *slots.map { unit("myTarget", "mt_$it", it) }.toTypedArray()).first
    // Registered after the manager has started, so load events from before this are not recorded.
    return manager to AdRecorder().also { (manager as MediationInternalEvents).onAdLoadEvent.add(it) }
}
