/*
 * Records when the last interstitial closed in elapsed realtime and measures the settings'
 * interstitialInterval, in seconds, from that moment.
 */
package com.velvovik.internal.content

import android.os.SystemClock
import com.cleversolutions.ads.android.CAS

/** The interval between interstitial impressions, counted from the last close */
internal object InterstitialDelay {
    @Volatile
    private var lastClosedAt = 0L

    fun restart() {
        lastClosedAt = SystemClock.elapsedRealtime()
    }

    fun getRemainingMillis(): Long {
        val interval = CAS.settings.interstitialInterval
        if (interval <= 0 || lastClosedAt == 0L) return 0L
        // Example: a 10 s interval closed 4 s ago leaves 6000; the result turns negative once the
        // interval has passed.
        return lastClosedAt + interval * 1000L - SystemClock.elapsedRealtime()
    }
}
