// Stand-in for the ironSource SDK: no network, no real ads
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;

/** The view of a LevelPlay banner */
public class IronSourceBannerLayout extends FrameLayout {
    private volatile LevelPlayBannerListener levelPlayBannerListener;
    volatile boolean destroyed;

    public IronSourceBannerLayout(Activity activity) {
        super(activity);
    }

    public LevelPlayBannerListener getLevelPlayBannerListener() {
        return levelPlayBannerListener;
    }

    public void setLevelPlayBannerListener(LevelPlayBannerListener listener) {
        levelPlayBannerListener = listener;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
