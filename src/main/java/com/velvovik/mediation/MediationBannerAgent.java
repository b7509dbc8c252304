package com.velvovik.mediation;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cleversolutions.ads.AdSize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An agent whose ad is a view placed in a BannerContainer.
 */
public abstract class MediationBannerAgent extends MediationAgent {
    private final boolean isSmart;
    private AdSize size = AdSize.BANNER;
    private final AtomicBoolean refreshPaused = new AtomicBoolean(false);

    public MediationBannerAgent(String unitId) {
        this(unitId, false);
    }

    public MediationBannerAgent(String unitId, boolean isSmart) {
        super(unitId);
        this.isSmart = isSmart;
    }

    public abstract View getView();

    public AdSize getSize() {
        return size;
    }

    public void setSize(AdSize size) {
        this.size = size;
    }

    public boolean isSmart() {
        return isSmart;
    }

    /** 0 banner, 1 leaderboard, 2 medium rectangle */
    public int getSizeId() {
        if (size.getHeight() >= 250) return 2;
        if (size.getHeight() >= 90) return 1;
        return 0;
    }

    /** The refresh loop of the container loads the next ad */
    public boolean getRefreshable() {
        return true;
    }

    public AtomicBoolean getRefreshPaused() {
        return refreshPaused;
    }

    /** Called when the ad view is first placed in a container */
    public void create() {
    }

    public void resume() {
    }

    public void pause() {
    }

    /** Called once the impression of the shown ad is counted */
    public void impressionComplete() {
    }

    public ViewGroup.LayoutParams createLayoutParams() {
        return new FrameLayout.LayoutParams(toPixels(size.getWidth()), toPixels(size.getHeight()), Gravity.CENTER);
    }

    public ViewGroup.LayoutParams createAdaptiveLayout() {
        int width = isSmart ? ViewGroup.LayoutParams.MATCH_PARENT : toPixels(size.getWidth());
        return new FrameLayout.LayoutParams(width, toPixels(size.getHeight()), Gravity.CENTER);
    }

    private int toPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics());
    }
}
