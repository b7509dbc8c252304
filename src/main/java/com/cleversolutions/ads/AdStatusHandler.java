/*
 * Read-only view of one ad's state for the app: its type, network, identifiers, price accuracy,
 * CPM, revenue, status and error, plus an ignore-mode toggle.
 */
package com.cleversolutions.ads;

public interface AdStatusHandler {
    AdType getAdType();

    String getNetwork();

    String getIdentifier();

    String getCreativeIdentifier();

    int getPriceAccuracy();

    boolean isAdCached();

    void toggleIgnoreMode();

    double getCpm();

    int getImpressionDepth();

    double getLifetimeRevenue();

    String getVersionInfo();

    String getStatus();

    String getError();
}
