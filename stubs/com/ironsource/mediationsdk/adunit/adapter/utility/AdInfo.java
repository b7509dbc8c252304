// Stand-in for the ironSource SDK: no network, no real ads
package com.ironsource.mediationsdk.adunit.adapter.utility;

/** A LevelPlay ad: the network and instance that filled it and its revenue in USD, null if unknown */
public class AdInfo {
    private final String adNetwork;
    private final String instanceId;
    private final Double revenue;
    private final String precision;

    public AdInfo(String adNetwork, String instanceId, Double revenue, String precision) {
        this.adNetwork = adNetwork;
        this.instanceId = instanceId;
        this.revenue = revenue;
        this.precision = precision;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Double getRevenue() {
        return revenue;
    }

    public String getPrecision() {
        return precision;
    }

    public String getEncryptedCPM() {
        return "";
    }
}
