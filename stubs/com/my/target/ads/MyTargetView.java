// Stand-in for the myTarget SDK: a banner ad view
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.my.target.common.models.IAdLoadingError;

public class MyTargetView extends FrameLayout {
    public interface MyTargetViewListener {
        void onLoad(MyTargetView view);

        void onNoAd(IAdLoadingError error, MyTargetView view);

        void onShow(MyTargetView view);

        void onClick(MyTargetView view);
    }

    public static final class AdSize {
        public static final AdSize ADSIZE_320x50 = new AdSize();
        public static final AdSize ADSIZE_728x90 = new AdSize();
        public static final AdSize ADSIZE_300x250 = new AdSize();

        private AdSize() {
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private int slotId;
    private AdSize adSize = AdSize.ADSIZE_320x50;
    private MyTargetViewListener listener;
    private boolean loaded;
    private boolean shown;

    public MyTargetView(Context context) {
        super(context);
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public MyTargetViewListener getListener() {
        return listener;
    }

    public void setListener(MyTargetViewListener listener) {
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
            shown = false;
            if (listener == null) return;
            if (filled) listener.onLoad(this);
            else listener.onNoAd(IAdLoadingError.NO_AD, this);
        });
    }

    /** The loaded ad is shown once the view is attached to a window */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        main.post(() -> {
            if (!loaded || shown || listener == null) return;
            shown = true;
            listener.onShow(this);
        });
    }

    /** A click on the shown ad, as the user's or a test's */
    @Override
    public boolean performClick() {
        main.post(() -> {
            if (shown && listener != null) listener.onClick(this);
        });
        return super.performClick();
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
