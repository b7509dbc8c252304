/*
 * Coordinates one ad manager: it keeps the remote configuration, the enabled-type bit flags and
 * the per-format placements, and passes ad requests on to them. Public calls mostly wrap their
 * work in a numbered ManagerTask and post it through CASHandler, so the work runs off the caller's
 * thread. Startup begins in the constructor with task 1. init then picks a cached, fallback, test
 * or fresh configuration. applyConfig stores the result, and completeInitialization rebuilds every
 * placement with the final config and its floors before registered InitializationListeners are
 * notified.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.util.Log
import com.velvovik.internal.content.BannerAdRefresher
import com.velvovik.internal.content.FullscreenContent
import com.velvovik.internal.content.InterstitialDelay
import com.velvovik.internal.mediation.BannerMediation
import com.velvovik.internal.mediation.MediationPlacement
import com.velvovik.internal.services.AdsPreferences
import com.velvovik.internal.services.ServiceContainer
import com.velvovik.internal.ConfigLoader
import com.velvovik.internal.ConfigRequest
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.AdUtils
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.google.gson.Gson

internal class MediationManagerImpl(builder: ManagerBuilder) : MediationManager,
    MediationInternalEvents {

    override val managerID = builder.getManagerId()

    /**
     * Starts empty and is replaced by init, applyConfig or a demo merge, so placements built
     * before initialization hold this default instance.
     */
    private var config = RemoteConfig()

    /**
     * Volatile because isInitialized may be read on a different thread from the one where
     * completeInitialization sets it.
     */
    @Volatile
    private var initialized = false
    /**
     * Remembered so that applyConfig can ignore a repeated report of the same error.
     */
    private var configError: String? = null

    /**
     * Bit mask of enabled ad types: applyEnabled and the ready checks use 1 for banners, 2 for
     * interstitial and 4 for rewarded, and these bits are OR-ed together.
     */
    private var enabledFlags = builder.getEnabledTypes()

    /**
     * One BannerMediation per AdSize, created lazily by loadBanner and swapped for a reconfigured
     * copy in completeInitialization.
     */
    private var bannerMediations = HashMap<AdSize, BannerMediation>()

    /**
     * Built with empty floors and attached in init; completeInitialization replaces it through
     * withConfig, so a reference held elsewhere can become stale.
     */
    var interstitialMediation =
        MediationPlacement(AdType.Interstitial, config, FloatArray(0), null)
        private set
    var rewardedMediation =
        MediationPlacement(AdType.Rewarded, config, FloatArray(0), null)
        private set

    override var lastPageAdContent: LastPageAdContent? = null
        set(value) {
            // Content with an empty destinationURL is logged and stored as null rather than kept,
            // so a caller should read the property back to know whether it applied.
            field = value?.takeIf {
                if (it.destinationURL.isEmpty()) {
                    Log.e(
                        "CAS.AI",
                        "Last Page Ad should always have a non-empty destination URL. " +
                                "Please fill ad fields and try again to apply the content."
                    )
                    false
                } else true
            }
        }

    val initEvent = CASEvent<InitializationListener>()

    override val onAdLoadEvent: CASEvent<Any> = CASEvent()

    init {
        builder.getInitListener()?.let {
            initEvent.add(it)
        }
        interstitialMediation.attach(this)
        rewardedMediation.attach(this)
        ServiceContainer.registerManager(this)
        CASHandler.post(ManagerTask(this, 1, builder))
    }

    override fun isDemoAdMode() = ServiceContainer.isDemoMode()

    fun getAppId() = config.appId

    fun getConfigKey() = config.configKey

    /**
     * Parsed as (enabledFlags and flag) == flag, so it is true only when every bit of the type's
     * flag is set.
     */
    override fun isEnabled(type: AdType) = enabledFlags and type.toFlag() == type.toFlag()

    /**
     * Only posts the change; the flags are updated later by applyEnabled on the SDK thread, so
     * isEnabled may still report the old value right after this call.
     */
    override fun setEnabled(type: AdType, enabled: Boolean) {
        if (ServiceContainer.isDebugMode()) {
            Log.v("CAS.AI", "Set enabled processing by user of type $type to $enabled")
        }
        CASHandler.runOnSdkThread(ManagerTask(this, 7, type, enabled))
    }

    /**
     * Enabling persists the new mask and wakes the matching placement. Disabling only clears the
     * bit, so the cleared state is not written to preferences here.
     */
    internal fun applyEnabled(type: AdType, enabled: Boolean) {
        val flag = type.toFlag()
        if (enabled) {
            enabledFlags = enabledFlags or flag
            AdsPreferences.saveEnabledTypes(ServiceContainer.getPreferences(), enabledFlags)
            when (flag) {
                1 -> bannerMediations.forEach {
                    it.value.onBannersEnabled()
                }
                2 -> interstitialMediation.onEnabled()
                4 -> rewardedMediation.onEnabled()
            }
        } else {
            // Example: mask 0b111 with flag 2 gives 0b111 and 0b101, which leaves 0b101, so only
            // the interstitial bit is cleared.
            enabledFlags = enabledFlags and flag.inv()
        }
    }

    fun isInitialized() = initialized

    /**
     * The last argument is true if either CCPA or GDPR applies; configError stays null unless a
     * failure was reported.
     */
    fun getInitialConfiguration(): InitialConfiguration {
        return InitialConfiguration(
            configError,
            this,
            config.country,
            ServiceContainer.privacy.isAppliesCCPA
                    || ServiceContainer.privacy.isAppliesGDPR
        )
    }

    override fun loadInterstitial() {
        CASHandler.runOnSdkThread(ManagerTask(this, 2))
    }

    /**
     * All three checks must pass: the interstitial bit, no remaining InterstitialDelay, and a
     * ready ad in the placement.
     */
    override fun isInterstitialReady(): Boolean {
        return (enabledFlags and 2 == 2)
                && InterstitialDelay.getRemainingMillis() < 1
                && interstitialMediation.isAdReady(this)
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        showInterstitialAd(0, activity, callback)
    }

    /**
     * Disabled type and active delay fail through the callback at once with codes 1002 and 2001.
     * Otherwise the show is wrapped in FullscreenContent with the given showMode and posted to run
     * later.
     */
    internal fun showInterstitialAd(showMode: Int, activity: Activity, callback: AdCallback?) {
        if (enabledFlags and 2 != 2) {
            callback?.onShowFailed(AdUtils.errorOf(1002))
            return
        }
        val delay = InterstitialDelay.getRemainingMillis()
        if (delay > 0) {
            if (ServiceContainer.isDebugMode()) {
                Log.d("CAS.AI",
                    "Interstitial ad will be available in ${delay / 1000} seconds")
            }
            callback?.onShowFailed(AdUtils.errorOf(2001))
            return
        }
        val fsContent = FullscreenContent(interstitialMediation, callback)
        fsContent.setShowMode(showMode)
        CASHandler.post(ManagerTask(this, 4, fsContent, activity))
    }

    override fun loadRewardedAd() {
        CASHandler.runOnSdkThread(ManagerTask(this, 3))
    }

    /**
     * && binds tighter than ||, so an interstitial can stand in only when the settings flag allows
     * it and the rewarded bit is set.
     */
    override fun isRewardedAdReady(): Boolean {
        return (enabledFlags and 4 == 4) && (rewardedMediation.isAdReady(this)
                || CAS.settings.getAllowInterstitialAdsWhenVideoCostAreLower() &&
                interstitialMediation.isAdReady(this))
    }

    /**
     * Unlike interstitials, no InterstitialDelay check is made here, and the show mode stays at
     * FullscreenContent's default.
     */
    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        if (enabledFlags and 4 != 4) {
            callback?.onShowFailed(AdUtils.errorOf(1002))
            return
        }
        val fsContent = FullscreenContent(rewardedMediation, callback)
        CASHandler.post(ManagerTask(this, 4, fsContent, activity))
    }

    override fun isFullscreenAdVisible() = FullscreenContent.getShowingContent() != null

    /**
     * Banners are looked up by size, so a null or never-loaded size returns null just like an
     * unsupported type. The units are copied into a new list.
     */
    override fun getData(type: AdType, loaded: Boolean, size: AdSize?): List<Any>? {
        val placement = when {
            type === AdType.Interstitial -> interstitialMediation
            type === AdType.Rewarded -> rewardedMediation
            type === AdType.Banner -> bannerMediations[size]
            else -> null
        } ?: return null
        val units = if (loaded) placement.getLoadedChain().getLoadedUnits()
        else placement.getRequestChain().getRequestUnits()
        return units.toList()
    }

    /**
     * Resolves the placement the same way getData does and quietly ignores an unknown type or a
     * banner size with no mediation.
     */
    override fun setHandler(
        handler: MediationInternalEvents.Handler?,
        type: AdType,
        size: AdSize?
    ) {
        val placement = when {
            type === AdType.Interstitial -> interstitialMediation
            type === AdType.Rewarded -> rewardedMediation
            type === AdType.Banner -> bannerMediations[size]
            else -> null
        } ?: return
        placement.setHandler(handler)
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        CASHandler.runOnSdkThread(ManagerTask(this, 16, callback))
    }

    override fun disableAppReturnAds() {
        CASHandler.runOnSdkThread(ManagerTask(this, 17))
    }

    override fun skipNextAppReturnAds() {
        CASHandler.runOnSdkThread(ManagerTask(this, 18))
    }

    /**
     * Config sources in order: saved cache, then bundled fallback. In demo mode a test config is
     * built, and it skips the network when managerID has no '.'. A verified cache is applied
     * directly, and anything else leads to a ConfigRequest.
     */
    internal fun init(builder: ManagerBuilder) {
        ServiceContainer.applyBuilder(builder)
        val context = ServiceContainer.getContextService().context.applicationContext
        val cacheName = AdUtils.getCacheKey(this)
        var cachedConfig: RemoteConfig? = ConfigLoader.loadSaved(context, cacheName)
        if (cachedConfig == null) {
            cachedConfig = ConfigLoader.loadFallback(context, cacheName)
        }
        if (ServiceContainer.isDemoMode()) {
            if (ServiceContainer.isDebugMode()) {
                Log.d(
                    "CAS.AI",
                    "Initialization [DEMO] Ad configuration applied for Test only"
                )
            }
            // Test config comes from the "testMediationData" metadata JSON when present, otherwise
            // from a default RemoteConfig.
            val testingConfig = ServiceContainer.getMetadata("testMediationData")
                ?.let { Gson().fromJson(it, RemoteConfig::class.java) }
                ?: RemoteConfig()
            testingConfig.apply {
                if (admobAppId == null) {
                    admobAppId = "ca-app-pub-3940256099942544~3347511713"
                }
                // Example: with 3 units the floors are 3/1000, 2/1000 and 1/1000, giving 0.003,
                // 0.002, 0.001.
                bannerFloors = FloatArray(units.size) { index ->
                    // Descending test floors: size / 1000 for the first unit
                    // down to 0.001 for the last unit
                    (units.size - index) / 1000f
                }

                // The same array object is shared by all three floor fields.
                interstitialFloors = bannerFloors
                rewardedFloors = bannerFloors
            }
            if (cachedConfig != null) {
                // Merge the cached configuration into the test one
                testingConfig.merge(cachedConfig)
            }
            config = testingConfig

            if (lastPageAdContent == null) {
                lastPageAdContent = LastPageAdContent(
                    "CAS.AI Test Ad",
                    "Nice job! You're displaying test ad from CAS.AI.",
                    "https://ads-sdk.example",
                    "https://media.example/data/background.jpg",
                    "https://media.example/data/icon.png?size=256"
                )
            }

            // In demo mode without a '.' in the id, initialization completes with no config object
            // and no error, keeping the test config already assigned.
            if (!managerID.contains('.')) {
                applyConfig(null, null)
                return
            }
        } else if (cachedConfig != null) {
            // Use the cached configuration
            config = cachedConfig
            // An unverified cache is still assigned to config but falls through to the network
            // request below.
            if (cachedConfig.verified) {
                if (ServiceContainer.isDebugMode()) {
                    Log.d("CAS.AI", "Initialization: remote configuration applied from cache")
                }
                applyConfig(cachedConfig, null)
                return
            }
        } else {
            config = RemoteConfig()
        }
        try {
            val receiver = ConfigRequest(context, this)
            // The framework tag is sent only when a prefix exists and is formed as prefix + "_" +
            // suffix.
            val framework = builder.getRequestPrefix()?.let {
                it + "_" + builder.getRequestSuffix()
            }
            receiver.prepare(context, managerID, enabledFlags, framework)
            receiver.run()
        } catch (e: Throwable) {
            Log.e("CAS.AI",
                "Initialization. Invalid request body: ${e.javaClass.name}", e)
            // Any exception while preparing or running the request falls back to the cached
            // config, which may be null, and reports "Verification failed".
            applyConfig(cachedConfig, "Verification failed")
        }
    }

    internal fun applyConfig(newConfig: RemoteConfig?, error: String?) {
        // A repeated identical error returns before anything else. A null error always goes on and
        // clears configError.
        if (error != null && error == configError) return
        configError = error
        if (newConfig != null) {
            if (ServiceContainer.isDebugMode()) {
                Log.d("CAS.AI", "Initialization: apply new remote configuration")
            }
            // In demo mode the test values set up in init are kept and the remote config is merged
            // into them.
            if (ServiceContainer.isDemoMode()) {
                // In demo mode the remote configuration is merged into the test one
                config.merge(newConfig)
            } else {
                config = newConfig
            }
        } else if (error == "Connection failed") {
            if (initEvent.root != null) {
                CASHandler.awaitMain(0L, ManagerTask(this, 15))
            }
            return
        }
        ServiceContainer.updateConfig(config)
        completeInitialization()
    }

    internal fun completeInitialization() {
        // When ServiceContainer defers, it receives a ManagerTask with code 19, and this call
        // returns without changing any state.
        if (ServiceContainer.deferIfNotReady(ManagerTask(this, 19))) return
        if (ServiceContainer.isDemoMode()) {
            val message = "complete in TEST AD MODE for enabled placements: " +
                    enabledFlags.toString(2) +
                    "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\nMake sure you replace these test ad mode to FALSE before publishing your app.\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            Log.e("CAS.AI", "Initialization [${CAS.getSDKVersion()}] $message")
        } else {
            val message = "complete with id: $managerID" +
                    " for enabled placements: " +
                    enabledFlags.toString(2) +
                    " in " +
                    config.country
            Log.d("CAS.AI", "Initialization [${CAS.getSDKVersion()}] $message")
        }

        // Marked verified before storing, so init applies this stored config directly from cache
        // next time.
        config.verified = true
        ServiceContainer.getConfigStorage().store(config)
        initialized = true

        // Every banner mediation is rebuilt with the final config and bannerFloors, and all their
        // size flags are combined into one mask to persist.
        val loadingBanners = HashMap<AdSize, BannerMediation>(bannerMediations.size)
        var enableFlags = 0
        bannerMediations.forEach {
            enableFlags = enableFlags or AdUtils.sizeFlag(it.key)
            loadingBanners[it.key] = it.value.copyWithConfig(config, config.bannerFloors)
        }
        bannerMediations = loadingBanners
        if (enableFlags != 0) {
            AdsPreferences.saveBannerSizes(ServiceContainer.getPreferences(), enableFlags)
        }

        // Apply Floors to placements
        interstitialMediation = interstitialMediation.withConfig(config, config.interstitialFloors)
        rewardedMediation = rewardedMediation.withConfig(config, config.rewardedFloors)

        // Free memory unused services
        for (unit in config.units) {
            // Runs after the placements were rebuilt from config.
            unit.freeMemory()
        }

        // Listeners are notified last, through the main thread, only if any were registered.
        if (initEvent.root != null) {
            CASHandler.awaitMain(0L, ManagerTask(this, 15))
        }
    }

    internal fun loadBanner(
        container: BannerContainer,
        refresher: BannerAdRefresher?
    ) {
        val mediation = bannerMediations[container.size]
        if (mediation != null) {
            mediation.load(container, refresher)
        } else {
            // Before initialization the banner gets empty floors; completeInitialization later
            // swaps it for a copy with bannerFloors.
            val floors = if (initialized) config.bannerFloors else FloatArray(0)
            val banner = BannerMediation(
                AdType.Banner, config, floors, container.size
            )
            banner.attach(this)
            // Saved here only after initialization, because completeInitialization persists the
            // combined sizes of banners created before it.
            if (initialized) {
                AdsPreferences.saveBannerSizes(
                    ServiceContainer.getPreferences(),
                    AdUtils.sizeFlag(container.size)
                )
            }
            bannerMediations[container.size] = banner
            banner.load(container, refresher)
        }
    }
}
