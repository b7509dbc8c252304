/*
 * Ad formats; toFlag gives each one bit by declaration order: Banner 1, Interstitial 2, Rewarded
 * 4, Native 8.
 */
package com.cleversolutions.ads

enum class AdType {
    Banner,
    Interstitial,
    Rewarded,
    Native;

    fun toFlag() = 1 shl ordinal
}
