// Stand-in for the ironSource SDK: no network, no real ads
package com.ironsource.mediationsdk.demandOnly;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/** The view of a demand-only banner: its only child is the loaded ad */
public class ISDemandOnlyBannerLayout extends FrameLayout {
    private volatile ISDemandOnlyBannerListener listener;
    private volatile boolean destroyed;

    public ISDemandOnlyBannerLayout(Activity activity) {
        super(activity);
    }

    public ISDemandOnlyBannerListener getBannerDemandOnlyListener() {
        return listener;
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) {
        this.listener = listener;
    }

    /** The loaded ad, null before the load */
    public View getBannerView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Stand-in: called by IronSource.destroyISDemandOnlyBanner */
    public void destroy() {
        destroyed = true;
    }
}
