/*
 * Holds app-wide ad options as plain mutable fields behind getter and setter pairs, shared through
 * the single instance in CAS, where CrossPromoAdapter reads debug mode from it. Every field starts
 * false or 0, which for the int codes means undefined or no interval.
 */
package com.cleversolutions.ads;

public class AdsSettings {
    private boolean allowInterstitialAdsWhenVideoCostAreLower = false;
    private boolean mutedAdSounds = false;
    private boolean debugMode = false;
    private int interstitialInterval = 0;
    private int userConsent = 0;
    private int ccpaStatus = 0;
    private int taggedAudience = 0;

    public boolean getAllowInterstitialAdsWhenVideoCostAreLower() {
        return allowInterstitialAdsWhenVideoCostAreLower;
    }

    public void setAllowInterstitialAdsWhenVideoCostAreLower(boolean allow) {
        allowInterstitialAdsWhenVideoCostAreLower = allow;
    }

    public boolean getMutedAdSounds() {
        return mutedAdSounds;
    }

    public void setMutedAdSounds(boolean muted) {
        mutedAdSounds = muted;
    }

    public boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    /** Minimum seconds between interstitial impressions, 0 for none */
    public int getInterstitialInterval() {
        return interstitialInterval;
    }

    /**
     * Any int is stored unchecked, negatives included; 90 means 90 seconds between interstitial
     * impressions.
     */
    public void setInterstitialInterval(int seconds) {
        interstitialInterval = seconds;
    }

    /** GDPR consent: 0 undefined, 1 accepted, 2 denied */
    public int getUserConsent() {
        return userConsent;
    }

    /**
     * Only 0, 1 and 2 have the meanings listed above, yet any other int is kept as given.
     */
    public void setUserConsent(int consent) {
        userConsent = consent;
    }

    /** CCPA: 0 undefined, 1 opted out of sale, 2 opted in */
    public int getCcpaStatus() {
        return ccpaStatus;
    }

    /**
     * No range check: values outside 0 to 2 are stored as is.
     */
    public void setCcpaStatus(int status) {
        ccpaStatus = status;
    }

    /** COPPA audience: 0 undefined, 1 children, 2 not children */
    public int getTaggedAudience() {
        return taggedAudience;
    }

    /**
     * Same 0 to 2 coding, unchecked like the other int setters.
     */
    public void setTaggedAudience(int audience) {
        taggedAudience = audience;
    }
}
