// Stand-in for the ironSource SDK: no network, no real ads
package com.ironsource.environment;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ContextProvider {
    private static final ContextProvider instance = new ContextProvider();
    private volatile WeakReference<Activity> activity;

    public static ContextProvider getInstance() {
        return instance;
    }

    /** The Activity that shows the next full-screen ad */
    public void updateActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }
}
