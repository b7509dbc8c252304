/*
 * Runs one manager job, chosen by a numeric code and posted as a Runnable: init, loads, show,
 * enable toggle, init notice or completion. Code 16 also makes the task an activity lifecycle
 * listener. It counts started activities, marks the app as backgrounded when the count falls to
 * zero outside a configuration change, and on the next start shows an interstitial in return mode.
 * The static appReturn holds the registered listener: 16 replaces it, 17 unregisters it and 18
 * makes it skip the next return.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.velvovik.internal.content.FullscreenContent
import com.velvovik.internal.services.ServiceContainer

/**
 * A job of the manager by code. Code 16 stays registered to show ads when the app returns.
 */
internal class ManagerTask(
    private val manager: MediationManagerImpl,
    private val code: Int,
    private vararg val args: Any?
) : Runnable, Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0
    private var inBackground = false
    private var skipNext = false

    override fun run() {
        when (code) {
            1 -> manager.init(args[0] as ManagerBuilder)
            2 -> manager.interstitialMediation.load()
            3 -> manager.rewardedMediation.load()
            4 -> (args[0] as FullscreenContent).show(args[1] as Activity)
            7 -> manager.applyEnabled(args[0] as AdType, args[1] as Boolean)
            15 -> notifyInitialized()
            16 -> {
                val app = ServiceContainer.getContextService().context as Application
                appReturn?.let { app.unregisterActivityLifecycleCallbacks(it) }
                // Seeds the count with the resumed Activity, so that Activity's later stop brings
                // the count to zero rather than leaving it at zero early.
                startedActivities = if (ServiceContainer.getContextService().activityOrNull != null) 1 else 0
                appReturn = this
                app.registerActivityLifecycleCallbacks(this)
            }
            17 -> appReturn?.let {
                (ServiceContainer.getContextService().context as Application)
                    .unregisterActivityLifecycleCallbacks(it)
                appReturn = null
            }
            // Skips one return show of the registered task; it has no effect when code 16 has not
            // run.
            18 -> appReturn?.skipNext = true
            19 -> manager.completeInitialization()
        }
    }

    /** Tells the init listeners, which are kept until the initialization completes */
    private fun notifyInitialized() {
        val config = manager.getInitialConfiguration()
        var node = manager.initEvent.root
        while (node != null) {
            val listener = node.value
            // Once initialized, each listener is removed as it is told, so it hears completion
            // once; before that, listeners stay for a later notice.
            if (manager.isInitialized()) manager.initEvent.remove(listener)
            listener.onCASInitialized(config)
            node = node.next
        }
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (!inBackground) return
        inBackground = false
        if (skipNext) {
            skipNext = false
        } else {
            // Mode 1 marks the show as on the app's return; args[0] is cast, so code 16 must be
            // given an AdCallback as its first argument.
            manager.showInterstitialAd(1, activity, args[0] as AdCallback)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // The clamp keeps the count at zero if stops outnumber starts, for example when the task
        // registers after an Activity had already started.
        if (--startedActivities <= 0) {
            startedActivities = 0
            // A screen rotation stops the old Activity before the new one starts
            inBackground = !activity.isChangingConfigurations
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    private companion object {
        @Volatile
        var appReturn: ManagerTask? = null
    }
}
