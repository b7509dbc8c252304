/*
 * Frame layout that shows a cross-promo banner or medium rectangle; bind can be called again to
 * redraw, and release empties it.
 */
package com.velvovik.adapters.promo.views

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.velvovik.adapters.promo.R

class PromoBannerView(context: Context) : FrameLayout(context) {

    fun bind(title: String, icon: Bitmap?, cover: Bitmap?, size: AdSize, listener: View.OnClickListener) {
        // Clears earlier content so repeated binds do not stack layouts.
        removeAllViews()
        // Equality is by value, so any AdSize(300, 250) uses the mrec layout; every other size,
        // e.g. LEADERBOARD, uses the banner layout.
        val layout = if (size == AdSize.MEDIUM_RECTANGLE) R.layout.cas_promo_mrec else R.layout.cas_promo_banner
        LayoutInflater.from(context).inflate(layout, this, true)
        findViewById<TextView>(R.id.cas_promo_app_name)!!.text = title
        findViewById<ImageView>(R.id.cas_promo_app_icon)!!.setImageBitmap(icon)
        findViewById<ImageView>(R.id.cas_promo_bg)!!.setImageBitmap(cover)
        setOnClickListener(listener)
    }

    fun resume() {
    }

    fun release() {
        setOnClickListener(null)
        removeAllViews()
    }
}
