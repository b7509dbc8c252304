/*
 * Base of each network agent: holds the load state, price and error of one unit id and passes on
 * the network's events. Loading goes from beginRequest() through the subclass's requestAd() to
 * onAdLoaded() or onAdFailedToLoad(). Those set loaded, status and error, then tell the load
 * listener on the SDK thread. A failure may carry a retry delay that canRequest() honours. Showing
 * goes through showAd(), whose default fails as not ready. Show events go to the content listener
 * set by the showing content and are dropped when none is set.
 */
package com.velvovik.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.android.CAS;
import com.velvovik.internal.AdUtils;
import com.velvovik.internal.content.AdContentBase;
import com.velvovik.internal.mediation.MediationLoadListener;
import com.velvovik.internal.services.ServiceContainer;
import com.velvovik.sdk.base.CASAnalytics;
import com.velvovik.sdk.base.CASHandler;

/**
 * Loads and shows the ads of one network unit.
 */
public abstract class MediationAgent extends MediationUnit implements AdStatusHandler {
    private final String placementId;
    private AdType adType = AdType.Interstitial;
    private MediationInfo networkInfo;
    private String creativeIdentifier;
    /**
     * Replaced by onAdRevenuePaid with the paid revenue times 1000.
     */
    private volatile double cpm;
    private int priceAccuracy = 0;

    /**
     * The isAdCached() result: set only by onAdLoaded, and cleared by a new request, a failure,
     * disposeAd or a not-ready show.
     */
    private volatile boolean loaded = false;
    private volatile boolean footer = false;
    private volatile boolean waitForPayments = false;
    private volatile boolean showWithoutNetwork = true;
    private volatile boolean ignored = false;
    /**
     * elapsedRealtime before which canRequest() is false; a failure without a delay sets it to the
     * failure time, so the next request may start at once.
     */
    private volatile long retryAt = 0L;
    private volatile int errorCode = 0;
    private volatile String error = "";
    /**
     * "Loading", "Loaded", "Failed", or empty after disposeAd; DemandOnlyAdapterBase treats
     * "Loading" as busy.
     */
    private volatile String status = "";

    /**
     * Listeners are read once into a local before use, so a concurrent reset to null between the
     * check and the call cannot cause a NullPointerException.
     */
    private volatile MediationLoadListener loadListener;
    private volatile AdContentBase contentListener;

    public MediationAgent(String unitId) {
        this.placementId = unitId;
    }

    public String getPlacementId() {
        return placementId;
    }

    @Override
    public AdType getAdType() {
        return adType;
    }

    public void setAdType(AdType type) {
        adType = type;
    }

    public MediationInfo getNetworkInfo() {
        return networkInfo;
    }

    public void setNetworkInfo(MediationInfo info) {
        networkInfo = info;
    }

    @Override
    public String getIdentifier() {
        // The unit id doubles as the identifier, the same value as getPlacementId().
        return placementId;
    }

    @Override
    public String getNetwork() {
        // Empty until setNetworkInfo runs, which also leaves the network blank in the log prefix
        // and toString().
        return networkInfo != null ? networkInfo.getNetwork() : "";
    }

    @Override
    public String getCreativeIdentifier() {
        return creativeIdentifier;
    }

    public void setCreativeIdentifier(String id) {
        creativeIdentifier = id;
    }

    @Override
    public double getCpm() {
        return cpm;
    }

    public void setCpm(double value) {
        cpm = value;
    }

    @Override
    public int getPriceAccuracy() {
        return priceAccuracy;
    }

    public void setPriceAccuracy(int accuracy) {
        priceAccuracy = accuracy;
    }

    @Override
    public boolean isAdCached() {
        return loaded;
    }

    @Override
    public void toggleIgnoreMode() {
        ignored = !ignored;
    }

    /** Ignored agents are skipped by the waterfall, for debugging */
    public boolean isIgnored() {
        return ignored;
    }

    @Override
    public int getImpressionDepth() {
        // The same app-wide impression count for every agent, not a count per unit.
        return ServiceContainer.INSTANCE.getImpressionCount();
    }

    @Override
    public double getLifetimeRevenue() {
        // The container's total is divided by a million, so a stored 2,500,000 reads as 2.5.
        return ServiceContainer.INSTANCE.getTotalRevenue() / 1e6;
    }

    @Override
    public String getVersionInfo() {
        MediationAdapter adapter = ServiceContainer.INSTANCE.getMediation().getAdapter(getNetwork());
        // Empty when no adapter is registered under this agent's network name.
        return adapter != null ? adapter.getVersionAndVerify() : "";
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public String getError() {
        return error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public AdsSettings getAdSettings() {
        return CAS.getSettings();
    }

    public ContextService getContextService() {
        return ServiceContainer.INSTANCE.getContextService();
    }

    public Context getContext() {
        return getContextService().getContext();
    }

    /** The resumed Activity; throws, failing the load, when there is none */
    public Activity findActivity() {
        Activity activity = getContextService().getActivityOrNull();
        if (activity == null) throw new IllegalStateException("Resumed Activity not found");
        return activity;
    }

    // Loading

    /** False while the delay of the last failure has not passed */
    public boolean canRequest() {
        // For example, a failure at elapsed 10000 ms with a 5000 ms delay sets retryAt to 15000,
        // so requests resume from then; an ignored agent never requests.
        return !ignored && SystemClock.elapsedRealtime() >= retryAt;
    }

    public final void beginRequest() {
        // Clearing the flag first keeps a stale ad from reading as ready during the request; a
        // synchronous throw from requestAd becomes a load failure with code 0 and no delay.
        loaded = false;
        status = "Loading";
        try {
            requestAd();
        } catch (Throwable e) {
            onAdFailedToLoad(e.getMessage() != null ? e.getMessage() : e.toString(), 0);
        }
    }

    public abstract void requestAd() throws Exception;

    public void onAdLoaded() {
        loaded = true;
        status = "Loaded";
        error = "";
        log("Loaded", true);
        final MediationLoadListener listener = loadListener;
        // The listener is captured before posting, so a later setLoadListener cannot redirect this
        // result.
        if (listener != null) CASHandler.INSTANCE.runOnSdkThread(() -> listener.onLoaded(this));
    }

    public void onAdFailedToLoad(int code) {
        onAdFailedToLoad(AdUtils.INSTANCE.errorOf(code), code, 0);
    }

    public void onAdFailedToLoad(String message, int code) {
        onAdFailedToLoad(message, code, 0);
    }

    public void onAdFailedToLoad(String message, int code, int retryDelayMillis) {
        loaded = false;
        errorCode = code;
        // A null message falls back to the code's text, and a negative delay counts as 0, so
        // retryAt is never earlier than the failure time.
        error = message != null ? message : AdUtils.INSTANCE.errorOf(code);
        status = "Failed";
        retryAt = SystemClock.elapsedRealtime() + Math.max(0, retryDelayMillis);
        log("Failed to load: " + error + " (" + code + ")", true);
        final MediationLoadListener listener = loadListener;
        if (listener != null) CASHandler.INSTANCE.runOnSdkThread(() -> listener.onFailedToLoad(this));
    }

    public void setLoadListener(MediationLoadListener listener) {
        loadListener = listener;
    }

    public void requestMainThread() {
        // Anything onRequestMainThread throws becomes a load failure with code 0 instead of
        // escaping the main thread.
        CASHandler.INSTANCE.awaitMain(0L, () -> {
            try {
                onRequestMainThread();
            } catch (Throwable e) {
                onAdFailedToLoad(e.toString(), 0);
            }
        });
    }

    public void onRequestMainThread() {
    }

    public void destroyMainThread(final Object target) {
        if (target == null) return;
        // Errors from onDestroyMainThread only produce a warning, so destroying never fails a
        // load.
        CASHandler.INSTANCE.awaitMain(0L, () -> {
            try {
                onDestroyMainThread(target);
            } catch (Throwable e) {
                warning("Destroy: " + e);
            }
        });
    }

    public void onDestroyMainThread(Object target) {
    }

    /** Releases the loaded ad */
    public void disposeAd() {
        // Leaves error, retryAt and the listeners as they are; the empty status no longer counts
        // as busy in DemandOnlyAdapterBase.
        loaded = false;
        status = "";
    }

    /** The agent stays last in the waterfall whatever its price */
    public void setFooterECPM() {
        footer = true;
    }

    public boolean isFooterECPM() {
        return footer;
    }

    /** The impression is reported when the network reports its revenue */
    public void setWaitForPayments(boolean wait) {
        waitForPayments = wait;
    }

    public boolean isWaitForPayments() {
        return waitForPayments;
    }

    public void setShowWithoutNetwork(boolean allowed) {
        showWithoutNetwork = allowed;
    }

    public boolean isShowWithoutNetwork() {
        return showWithoutNetwork;
    }

    // Showing

    public void showAd(Activity activity) throws Exception {
        // The default for agents that cannot show: it clears loaded and reports a 1001 show
        // failure to the content listener.
        onAdNotReadyToShow();
    }

    public void setContentListener(AdContentBase listener) {
        contentListener = listener;
    }

    public void onAdShown() {
        AdContentBase listener = contentListener;
        if (listener != null) listener.handleShown(this);
    }

    public void onAdClicked() {
        AdContentBase listener = contentListener;
        if (listener != null) listener.handleClicked(this);
    }

    public void onAdCompleted() {
        AdContentBase listener = contentListener;
        if (listener != null) listener.handleCompleted(this);
    }

    public void onAdClosed() {
        AdContentBase listener = contentListener;
        if (listener != null) listener.handleClosed(this);
    }

    /** Revenue of the impression in USD as the network reports it */
    public void onAdRevenuePaid(double revenue, int accuracy) {
        // For example, a revenue of 0.0025 USD gives a cpm of 2.5.
        cpm = revenue * 1000.0;
        priceAccuracy = accuracy;
        AdContentBase listener = contentListener;
        if (listener != null) listener.handlePaid(this);
    }

    public void onAdFailedToShow(Throwable error) {
        AdContentBase listener = contentListener;
        // Falls back to toString() when the error has no message, so the listener always gets some
        // text.
        if (listener != null) listener.handleShowFailed(this, error.getMessage() != null ? error.getMessage() : error.toString());
    }

    public void onAdNotReadyToShow() {
        loaded = false;
        onAdFailedToShow(new IllegalStateException(AdUtils.INSTANCE.errorOf(1001)));
    }

    // Logging

    public void log(String message) {
        log(message, false);
    }

    public void log(String message, boolean verbose) {
        // Debug mode only; load results log at verbose level and other messages at debug level.
        if (ServiceContainer.INSTANCE.isDebugMode()) {
            Log.println(verbose ? Log.VERBOSE : Log.DEBUG, "CAS.AI", logPrefix() + message);
        }
    }

    public void warning(String message) {
        // Warnings are written whatever the debug mode.
        Log.w("CAS.AI", logPrefix() + message);
    }

    public void logAnalytics(String eventName, Bundle params) {
        CASAnalytics.Handler handler = CASAnalytics.getHandler();
        if (handler != null) {
            handler.log(eventName, params);
        } else if (ServiceContainer.INSTANCE.isDebugMode()) {
            Log.d("CAS.AI", logPrefix() + eventName + " " + params);
        }
    }

    private String logPrefix() {
        // For example "Banner [net] u1: ", while toString() gives "net:u1".
        return adType.name() + " [" + getNetwork() + "] " + placementId + ": ";
    }

    @Override
    public String toString() {
        return getNetwork() + ":" + placementId;
    }
}
