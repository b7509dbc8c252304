/*
 * Keeps process-wide SDK state: the application context and resumed Activity, persisted impression
 * and revenue totals, the current config, lazily created network adapters, and tasks waiting for
 * those adapters to start. applyBuilder must run first, since the context, preferences and storage
 * all need the attached application. updateConfig swaps the config, refreshes targeting and starts
 * each named network's adapter, whose completion runs runPendingTasks. deferIfNotReady holds tasks
 * until every adapter the config names reports initialized.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import com.cleversolutions.ads.android.CAS
import com.velvovik.adapters.ironsource.IronSourceAdapter
import com.velvovik.adapters.mytarget.MyTargetAdapter
import com.velvovik.adapters.promo.CrossPromoAdapter
import com.velvovik.internal.AdUtils
import com.velvovik.internal.ConfigLoader
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.impl.ManagerBuilder
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference

/**
 * The services the SDK shares between its managers.
 */
internal object ServiceContainer {

    private val contextService = AppContextService()
    /**
     * Set by registerManager; getConfigStorage throws NullPointerException until one is
     * registered.
     */
    private var manager: MediationInternalEvents? = null
    private var demoMode = false
    /**
     * Starts empty, so country is null and deferIfNotReady holds nothing until updateConfig.
     */
    private var config = RemoteConfig()
    /**
     * Tasks held by deferIfNotReady; runPendingTasks runs them in the order they were added.
     */
    private val pendingTasks = ArrayList<Runnable>()

    val privacy = Privacy()
    val appTargeting = AppTargeting()
    val network = NetworkService()
    val currency = Currency()
    val mediation = AdapterRegistry()
    var userId = ""
        private set
    val country get() = config.country

    @Volatile
    var impressionCount = 0
        private set

    /** Micro units of the currency */
    @Volatile
    var totalRevenue = 0.0
        private set

    fun registerManager(manager: MediationInternalEvents) {
        this.manager = manager
    }

    fun applyBuilder(builder: ManagerBuilder) {
        demoMode = builder.isTestAdMode()
        userId = builder.getUserId()
        // Attached before the preferences are read, since getPreferences needs the application
        // context.
        contextService.attach(builder.getContext())
        val preferences = getPreferences()
        impressionCount = preferences.getInt("impressionCount", 0)
        // Stored as a float, so the restored total carries float precision.
        totalRevenue = preferences.getFloat("totalRevenue", 0f).toDouble()
    }

    fun isDemoMode() = demoMode

    fun isDebugMode() = CAS.settings.debugMode

    /** Nothing refreshes while the app has no resumed Activity */
    fun isDisabled() = contextService.activityOrNull == null

    fun getContextService(): ContextService = contextService

    /**
     * Throws IllegalStateException before applyBuilder has attached a context.
     */
    fun getPreferences(): SharedPreferences =
        contextService.context.getSharedPreferences("com.velvovik.sdk", Context.MODE_PRIVATE)

    /** The app's manifest meta-data */
    fun getMetadata(key: String): String? = try {
        val context = contextService.context
        // Any failure, including a call before a context is attached, yields null; the value is
        // turned into text, so numeric entries come back as strings.
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString()
    } catch (e: Throwable) {
        null
    }

    fun getConfigStorage() = ConfigLoader.Storage(
        contextService.context, AdUtils.getCacheKey(manager!!)
    )

    fun onImpression(revenue: Double) {
        // Revenue is scaled by a million: an impression of 0.0025 adds 2500.
        impressionCount++
        totalRevenue += revenue * 1e6
        // Both totals are saved after every impression.
        getPreferences().edit()
            .putInt("impressionCount", impressionCount)
            .putFloat("totalRevenue", totalRevenue.toFloat())
            .apply()
    }

    /** Applies the config and starts the adapters of the networks it names */
    fun updateConfig(config: RemoteConfig) {
        this.config = config
        appTargeting.update(contextService.context, config)
        // Each network's adapter is initialized once per config even when several units use it.
        for (info in config.units.distinctBy { it.network }) {
            mediation.getAdapter(info.network)?.initialize(info, ::runPendingTasks)
        }
    }

    /** Holds the task until the adapters the config names have started; true when held */
    fun deferIfNotReady(task: Runnable): Boolean {
        // Networks with no adapter count as ready; a config with no units is always ready.
        val ready = config.units.all { mediation.getAdapter(it.network)?.isInitialized ?: true }
        if (!ready) pendingTasks.add(task)
        return !ready
    }

    private fun runPendingTasks() {
        if (pendingTasks.isEmpty()) return
        if (!config.units.all { mediation.getAdapter(it.network)?.isInitialized ?: true }) return
        // The list is copied and cleared before running, so a task that defers again is kept for
        // the next round.
        val tasks = ArrayList(pendingTasks)
        pendingTasks.clear()
        tasks.forEach { it.run() }
    }

    class Currency {
        /** USD to the app's currency */
        @Volatile
        var rate = 1.0
    }

    class NetworkService {
        /** OpenRTB connection type: 0 unknown, 1 ethernet, 2 wifi, 3 cellular */
        val connectionType: Int
            get() {
                // 0 before any context is attached or when no network is active.
                val context = contextService.contextOrNull ?: return 0
                @Suppress("DEPRECATION")
                return when (context.getSystemService(ConnectivityManager::class.java)
                    ?.activeNetworkInfo?.type) {
                    ConnectivityManager.TYPE_ETHERNET -> 1
                    ConnectivityManager.TYPE_WIFI -> 2
                    ConnectivityManager.TYPE_MOBILE -> 3
                    else -> 0
                }
            }
    }

    class AdapterRegistry {
        private val adapters = HashMap<String, MediationAdapter>()

        @Synchronized
        fun getAdapter(network: String): MediationAdapter? {
            // Created on first request and cached per name; unknown names return null and are not
            // cached.
            return adapters[network] ?: when (network) {
                "IronSource" -> IronSourceAdapter()
                "myTarget" -> MyTargetAdapter()
                "CrossPromo" -> CrossPromoAdapter()
                else -> null
            }?.also { adapters[network] = it }
        }
    }

    private class AppContextService : ContextService, Application.ActivityLifecycleCallbacks {
        private var application: Context? = null
        /**
         * Weak, so a paused or destroyed Activity is not kept alive by this reference.
         */
        private var resumed: WeakReference<Activity>? = null

        override val context: Context
            get() = application ?: throw IllegalStateException("SDK is not initialized")
        override val contextOrNull: Context?
            get() = application
        override val activityOrNull: Activity?
            get() = resumed?.get()

        fun attach(context: Context) {
            val app = context.applicationContext as Application
            // Callbacks are registered once per Application and moved over when a different one is
            // attached.
            if (application !== app) {
                (application as? Application)?.unregisterActivityLifecycleCallbacks(this)
                app.registerActivityLifecycleCallbacks(this)
                application = app
            }
            // An Activity passed in counts as resumed until another resumes or it pauses.
            if (context is Activity) resumed = WeakReference(context)
        }

        override fun onActivityResumed(activity: Activity) {
            resumed = WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // Only the tracked Activity's pause clears it, so a pause arriving after another
            // Activity resumed leaves the newer one.
            if (resumed?.get() === activity) resumed = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
