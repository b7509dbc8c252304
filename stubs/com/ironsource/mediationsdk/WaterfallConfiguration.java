// Stand-in for the ironSource SDK: no network, no real ads
package com.ironsource.mediationsdk;

/** The LevelPlay waterfall of an ad unit: the floor CPM in USD, null for none */
public class WaterfallConfiguration {
    private final Double floor;

    private WaterfallConfiguration(Double floor) {
        this.floor = floor;
    }

    public Double getFloor() {
        return floor;
    }

    public static WaterfallConfigurationBuilder builder() {
        return new WaterfallConfigurationBuilder();
    }

    public static WaterfallConfiguration empty() {
        return new WaterfallConfiguration(null);
    }

    public static class WaterfallConfigurationBuilder {
        private Double floor;

        public WaterfallConfigurationBuilder setFloor(double floor) {
            this.floor = floor;
            return this;
        }

        public WaterfallConfiguration build() {
            return new WaterfallConfiguration(floor);
        }
    }
}
