/*
 * Show events of one ad; empty defaults let implementers override only what they need.
 */
package com.cleversolutions.ads

interface AdCallback {
    fun onShown(ad: AdStatusHandler) {}
    fun onShowFailed(message: String) {}
    fun onClicked() {}
    fun onComplete() {}
    fun onClosed() {}
}

interface AdPaidCallback : AdCallback {
    fun onAdRevenuePaid(ad: AdStatusHandler) {}
}
