// Stand-in for the ironSource SDK: no network, no real ads
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
    void onInitializationComplete();
}
