// Stand-in for the myTarget SDK: a native ad whose content is drawn by the app's view
package com.my.target.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.my.target.common.models.IAdLoadingError;

public final class NativeAd {
    public interface NativeAdListener {
        void onLoad(NativeAd ad);

        void onNoAd(IAdLoadingError error, NativeAd ad);

        void onShow(NativeAd ad);

        void onClick(NativeAd ad);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final int slotId;
    private NativeAdListener listener;
    private boolean loaded;

    public NativeAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public NativeAdListener getListener() {
        return listener;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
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

    /** Shows the loaded ad in the view: reports the display, and clicks on the view (performClick()) */
    public void registerView(View view) {
        if (!loaded) return;
        view.setOnClickListener(v -> main.post(() -> {
            if (listener != null) listener.onClick(this);
        }));
        main.post(() -> {
            if (listener != null) listener.onShow(this);
        });
    }
}
