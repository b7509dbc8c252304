// Stand-in for the ironSource SDK: no network, no real ads
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Demand-only loads fill unless the instance id is empty (then no fill); LevelPlay loads always fill,
 * from instance "bidder" of network "ironsource" with the floor of the ad unit's waterfall as revenue.
 * A shown ad reports its impression data to the impression listeners; banners when their layout is in a window.
 */
public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, BANNER }

    private static final Set<ImpressionDataListener> impressionListeners = new CopyOnWriteArraySet<>();
    private static final Map<AD_UNIT, WaterfallConfiguration> waterfalls = new ConcurrentHashMap<>();
    private static final Map<AD_UNIT, AdInfo> levelPlayAds = new ConcurrentHashMap<>();
    private static final Set<String> interstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> rewardedVideos = ConcurrentHashMap.newKeySet();
    private static final Map<String, ISDemandOnlyBannerLayout> banners = new ConcurrentHashMap<>();
    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static volatile LevelPlayInterstitialListener levelPlayInterstitialListener;
    private static volatile LevelPlayRewardedVideoManualListener levelPlayRewardedVideoListener;

    /**
     * Ignores the context and app key and reports completion on the main thread with no server
     * contact, unlike the ironSource SDK, which fetches its configuration from its servers.
     */
    public static void init(Context context, String appKey, InitializationListener listener) {
        post(listener::onInitializationComplete);
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        impressionListeners.add(listener);
    }

    public static void removeImpressionDataListener(ImpressionDataListener listener) {
        impressionListeners.remove(listener);
    }

    public static void setWaterfallConfiguration(WaterfallConfiguration configuration, AD_UNIT adUnit) {
        waterfalls.put(adUnit, configuration);
    }

    // Demand-only

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    /**
     * Fill depends only on the instance id and the activity is unused, whereas the ironSource SDK
     * requests the ad from its servers.
     */
    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        post(() -> {
            if (instanceId.isEmpty()) {
                interstitialListener.onInterstitialAdLoadFailed(instanceId, noFill());
            } else {
                interstitials.add(instanceId);
                interstitialListener.onInterstitialAdReady(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return interstitials.contains(instanceId);
    }

    /**
     * No screen opens here: opened, the impression and closed are reported back to back, whereas
     * the ironSource SDK reports closed only when the user dismisses its fullscreen ad.
     */
    public static void showISDemandOnlyInterstitial(String instanceId) {
        boolean ready = interstitials.remove(instanceId);
        post(() -> {
            ISDemandOnlyInterstitialListener listener = interstitialListener;
            if (!ready) {
                listener.onInterstitialAdShowFailed(instanceId, noFill());
                return;
            }
            listener.onInterstitialAdOpened(instanceId);
            impression(AD_UNIT.INTERSTITIAL, instanceId, null, "RATE");
            listener.onInterstitialAdClosed(instanceId);
        });
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        post(() -> {
            if (instanceId.isEmpty()) {
                rewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, noFill());
            } else {
                rewardedVideos.add(instanceId);
                rewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return rewardedVideos.contains(instanceId);
    }

    /**
     * The reward follows the open at once with no playback, unlike the ironSource SDK, which
     * rewards once the video has been watched.
     */
    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        boolean ready = rewardedVideos.remove(instanceId);
        post(() -> {
            ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
            if (!ready) {
                listener.onRewardedVideoAdShowFailed(instanceId, noFill());
                return;
            }
            listener.onRewardedVideoAdOpened(instanceId);
            impression(AD_UNIT.REWARDED_VIDEO, instanceId, null, "RATE");
            listener.onRewardedVideoAdRewarded(instanceId);
            listener.onRewardedVideoAdClosed(instanceId);
        });
    }

    /**
     * The requested size is ignored and the layout takes no dimensions from it, unlike the
     * ironSource SDK, which builds the banner at that size.
     */
    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        return new ISDemandOnlyBannerLayout(activity);
    }

    /** The banner reports shown and its impression once its layout is in a window */
    public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout layout, String instanceId) {
        post(() -> {
            ISDemandOnlyBannerListener listener = layout.getBannerDemandOnlyListener();
            if (instanceId.isEmpty()) {
                listener.onBannerAdLoadFailed(instanceId, noFill());
                return;
            }
            banners.put(instanceId, layout);
            layout.addView(new View(activity));
            whenInWindow(layout, () -> {
                if (layout.isDestroyed()) return;
                listener.onBannerAdShown(instanceId);
                impression(AD_UNIT.BANNER, instanceId, null, "RATE");
            });
            listener.onBannerAdLoaded(instanceId);
        });
    }

    public static void destroyISDemandOnlyBanner(String instanceId) {
        ISDemandOnlyBannerLayout layout = banners.remove(instanceId);
        if (layout != null) layout.destroy();
    }

    // LevelPlay

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        levelPlayInterstitialListener = listener;
    }

    public static void loadInterstitial() {
        AdInfo info = levelPlayAd(AD_UNIT.INTERSTITIAL);
        post(() -> {
            levelPlayAds.put(AD_UNIT.INTERSTITIAL, info);
            levelPlayInterstitialListener.onAdReady(info);
        });
    }

    public static boolean isInterstitialReady() {
        return levelPlayAds.containsKey(AD_UNIT.INTERSTITIAL);
    }

    public static void showInterstitial() {
        AdInfo info = levelPlayAds.remove(AD_UNIT.INTERSTITIAL);
        post(() -> {
            LevelPlayInterstitialListener listener = levelPlayInterstitialListener;
            if (info == null) {
                listener.onAdShowFailed(noFill(), null);
                return;
            }
            listener.onAdOpened(info);
            listener.onAdShowSucceeded(info);
            impression(AD_UNIT.INTERSTITIAL, info.getInstanceId(), info.getRevenue(), info.getPrecision());
            listener.onAdClosed(info);
        });
    }

    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener listener) {
        levelPlayRewardedVideoListener = listener;
    }

    public static void loadRewardedVideo() {
        AdInfo info = levelPlayAd(AD_UNIT.REWARDED_VIDEO);
        post(() -> {
            levelPlayAds.put(AD_UNIT.REWARDED_VIDEO, info);
            levelPlayRewardedVideoListener.onAdReady(info);
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return levelPlayAds.containsKey(AD_UNIT.REWARDED_VIDEO);
    }

    public static void showRewardedVideo() {
        AdInfo info = levelPlayAds.remove(AD_UNIT.REWARDED_VIDEO);
        post(() -> {
            LevelPlayRewardedVideoManualListener listener = levelPlayRewardedVideoListener;
            if (info == null) {
                listener.onAdShowFailed(noFill(), null);
                return;
            }
            listener.onAdOpened(info);
            impression(AD_UNIT.REWARDED_VIDEO, info.getInstanceId(), info.getRevenue(), info.getPrecision());
            listener.onAdRewarded(new Placement(), info);
            listener.onAdClosed(info);
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    /** The banner reports its impression once its layout is in a window */
    public static void loadBanner(IronSourceBannerLayout layout) {
        AdInfo info = levelPlayAd(AD_UNIT.BANNER);
        post(() -> {
            if (layout.isDestroyed()) return;
            whenInWindow(layout, () -> {
                if (!layout.isDestroyed())
                    impression(AD_UNIT.BANNER, info.getInstanceId(), info.getRevenue(), info.getPrecision());
            });
            layout.getLevelPlayBannerListener().onAdLoaded(info);
        });
    }

    public static void destroyBanner(IronSourceBannerLayout layout) {
        layout.destroyed = true;
    }

    // Stand-in internals

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static IronSourceError noFill() {
        return new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show");
    }

    /** The floor CPM set for the ad unit is paid per impression; no floor, unknown revenue */
    private static AdInfo levelPlayAd(AD_UNIT adUnit) {
        WaterfallConfiguration waterfall = waterfalls.get(adUnit);
        Double floor = waterfall != null ? waterfall.getFloor() : null;
        // Revenue is the floor CPM divided by 1000; for example, a floor of 2.5 gives 0.0025 per
        // impression with precision BID. The ironSource SDK takes revenue from the auction
        // instead.
        return new AdInfo("ironsource", "bidder", floor != null ? floor / 1000.0 : null, floor != null ? "BID" : null);
    }

    private static void impression(AD_UNIT adUnit, String instanceId, Double revenue, String precision) {
        ImpressionData data = new ImpressionData(adUnit.toString(), instanceId, revenue, precision);
        for (ImpressionDataListener listener : impressionListeners) listener.onImpressionSuccess(data);
    }

    // Runs the task once the view is in a window, after the code that attached it
    private static void whenInWindow(View view, Runnable task) {
        if (view.isAttachedToWindow()) {
            post(task);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                post(task);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
