// Stand-in for the myTarget SDK: a fullscreen interstitial ad
package com.my.target.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.my.target.common.CustomParams;
import com.my.target.common.models.IAdLoadingError;

public final class InterstitialAd {
    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(IAdLoadingError error, InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);
    }

    private static InterstitialAd showing;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final int slotId;
    private final CustomParams customParams = new CustomParams();
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    /** The ad shown and not dismissed yet, for tests */
    public static InterstitialAd getShowing() {
        return showing;
    }

    public InterstitialAdListener getListener() {
        return listener;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public CustomParams getCustomParams() {
        return customParams;
    }

    /**
     * Fills for any nonzero slot id with no network request, unlike myTarget, which fetches the ad
     * from its servers.
     */
    public void load() {
        finishLoad(slotId != 0);
    }

    public void loadFromBid(String bidId) {
        finishLoad(bidId != null && !bidId.isEmpty());
    }

    private void finishLoad(boolean filled) {
        main.post(() -> {
            loaded = filled;
            if (listener == null) return;
            if (filled) listener.onLoad(this);
            else listener.onNoAd(IAdLoadingError.NO_AD, this);
        });
    }

    /** Reports the display; the ad stays open until dismiss() */
    public void show(Activity activity) {
        // Opens no activity and only reports the display, unlike myTarget, whose show launches its
        // fullscreen ad.
        main.post(() -> {
            if (!loaded || listener == null) return;
            loaded = false;
            showing = this;
            listener.onDisplay(this);
        });
    }

    /** Simulates the user's click on the shown ad */
    public void performClick() {
        main.post(() -> {
            if (showing == this && listener != null) listener.onClick(this);
        });
    }

    /** Simulates the user closing the shown ad */
    public void dismiss() {
        main.post(() -> {
            if (showing != this) return;
            showing = null;
            if (listener != null) listener.onDismiss(this);
        });
    }

    public void destroy() {
        listener = null;
        loaded = false;
        if (showing == this) showing = null;
    }
}
