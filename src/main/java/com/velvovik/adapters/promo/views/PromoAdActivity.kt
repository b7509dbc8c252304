/*
 * Full-screen activity that shows one cross-promo interstitial as a video or an image. The
 * controller to show must be placed in the static activeController before the activity starts;
 * onCreate sets orientation and layout, then lets that controller build the view, which leads to
 * bind. bind wires close and install clicks back to the controller, starts the content and reveals
 * the close button after the skip delay. The back key closes only once that button is visible.
 */
package com.velvovik.adapters.promo.views

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import com.velvovik.adapters.promo.PromoAdController
import com.velvovik.adapters.promo.PromoCache
import com.velvovik.adapters.promo.PromoListener
import com.velvovik.adapters.promo.PromoType
import com.velvovik.adapters.promo.R

class PromoAdActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = intent.getIntExtra("extraOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        setContentView(R.layout.cas_promo_interstitial)
        // With no controller there is nothing to show, so the activity finishes at once.
        activeController?.createView(this) ?: finish()
    }

    internal fun bind(controller: PromoAdController, entry: PromoCache?, skipSeconds: Int, muted: Boolean) {
        val close = findViewById<View>(R.id.cas_promo_close)!!
        close.setOnClickListener { controller.destroyView(this) }
        val open = View.OnClickListener { controller.onClick(this) }
        findViewById<View>(R.id.cas_promo_install)!!.setOnClickListener(open)
        if (entry?.type == PromoType.VIDEO) {
            val video = VideoView(this)
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
            // Added at index 0, beneath the layout's existing children, so close and install stay
            // drawn on top.
            findViewById<FrameLayout>(R.id.RootLayout)!!.addView(video, 0, params)
            video.setOnPreparedListener { if (muted) it.setVolume(0f, 0f) }
            // A finished video reveals close even before the skip delay runs out.
            video.setOnCompletionListener { close.visibility = View.VISIBLE }
            video.setOnClickListener(open)
            video.setVideoPath(entry.getFile()?.path)
            video.start()
        } else {
            val image = findViewById<ImageView>(R.id.cas_promo_bg)!!
            // A null entry, or content that is not a Bitmap, leaves the image empty.
            image.setImageBitmap(entry?.getContent(controller) as? Bitmap)
            image.setOnClickListener(open)
        }
        // skipSeconds 5 reveals close after 5000 ms; 0 reveals it on the next main-loop turn.
        Handler(Looper.getMainLooper()).postDelayed({ close.visibility = View.VISIBLE }, skipSeconds * 1000L)
        controller.onShown()
    }

    internal fun onCacheStateChanged(cache: PromoCache, listener: PromoListener) {
        // The icon is set on the UI thread whichever thread reports the change; states other than
        // ready are ignored.
        if (cache.isReady()) runOnUiThread {
            findViewById<ImageView>(R.id.cas_promo_app_icon)!!.setImageBitmap(cache.getContent(listener) as? Bitmap)
        }
    }

    /** Context.destroy() is a hidden framework method in android-all */
    override fun destroy() {
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val close = findViewById<View>(R.id.cas_promo_close)!!
        // Back does nothing while close is hidden, so the ad cannot be left before the skip delay
        // or video end.
        if (close.visibility == View.VISIBLE) close.performClick()
    }

    companion object {
        internal var activeController: PromoAdController? = null
    }
}
