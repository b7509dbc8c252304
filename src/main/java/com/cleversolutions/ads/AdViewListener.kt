/*
 * Callbacks for a banner container's load, failure, click and presentation; every method has an
 * empty default, so implementers override only what they need.
 */
package com.cleversolutions.ads

import com.velvovik.internal.impl.BannerContainer

interface AdViewListener {
    fun onAdViewLoaded(view: BannerContainer) {}
    fun onAdViewFailed(view: BannerContainer, error: String) {}
    fun onAdViewClicked(view: BannerContainer) {}
    fun onAdViewPresented(view: BannerContainer, ad: AdStatusHandler) {}
}
