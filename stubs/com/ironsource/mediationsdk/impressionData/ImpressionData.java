// Stand-in for the ironSource SDK: no network, no real ads
package com.ironsource.mediationsdk.impressionData;

/** One paid impression: the ad unit (IronSource.AD_UNIT name), the instance and its revenue in USD, null if unknown */
public class ImpressionData {
    private final String adUnit;
    private final String instanceId;
    private final Double revenue;
    private final String precision;

    public ImpressionData(String adUnit, String instanceId, Double revenue, String precision) {
        this.adUnit = adUnit;
        this.instanceId = instanceId;
        this.revenue = revenue;
        this.precision = precision;
    }

    public String getAdUnit() {
        return adUnit;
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
}
