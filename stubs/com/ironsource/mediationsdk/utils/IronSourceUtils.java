// Stand-in for the ironSource SDK: no network, no real ads
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    public static String getSDKVersion() {
        return "7.9.0";
    }
}
