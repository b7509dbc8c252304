package com.velvovik.sdk.nativead

import android.content.Context
import android.widget.FrameLayout
import java.lang.ref.WeakReference

/**
 * A view for native ad content: the ad is bound when the view is shown.
 */
open class CASNativeView(context: Context) : FrameLayout(context) {
    var pendingAd: WeakReference<Any>? = null

    open fun setNativeAd(ad: Any) {}
}
