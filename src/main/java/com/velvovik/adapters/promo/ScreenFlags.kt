/*
 * Reads a kit's screen bit flags. The extension checks test the hidden (64), fullscreen (32) and
 * promo-screen (128) bits, and two helpers judge media support and orientation limits.
 */
package com.velvovik.adapters.promo

import android.content.res.Configuration
import com.velvovik.adapters.promo.TargetAdManager.contextService
import com.velvovik.adapters.promo.TargetAdManager.hasFlags

internal object ScreenFlags {

    fun TargetAdKit.isNotHidden(): Boolean {
        return !hasFlags(screen, 64)
    }

    fun TargetAdKit.isFullscreenKit(): Boolean {
        return hasFlags(screen, 32)
    }

    fun TargetAdKit.isPromoScreen(): Boolean {
        return hasFlags(screen, 128)
    }

    /**
     * Zero is valid. Otherwise the flags fail only when exactly one of bits 4 and 8 is set and bit
     * 8 differs from playablesEnabled. For example, 8 alone fails with playables off, and 4 alone
     * fails with playables on.
     */
    fun isValidFlags(flags: Int): Boolean {
        if (flags == 0) return true
        val videoSupport = hasFlags(flags, 4)
        val playablesSupport = hasFlags(flags, 8)

        return !(videoSupport != playablesSupport
                && playablesSupport != TargetAdManager.playablesEnabled)
    }

    /**
     * Restricts only when bit 16 and exactly one of bits 1 and 2 are set. A missing context or an
     * undefined orientation allows the ad.
     */
    fun isOrientationAllowed(flags: Int): Boolean {
        val check = hasFlags(flags, 16)
        if (check) {
            val portrait = hasFlags(flags, 1)
            val landscape = hasFlags(flags, 2)
            if (landscape != portrait) {
                val context = contextService?.contextOrNull ?: return true
                val current = context.resources.configuration.orientation
                if (current == Configuration.ORIENTATION_UNDEFINED) return true
                return (!landscape || current == Configuration.ORIENTATION_LANDSCAPE)
                        && (!portrait || current == Configuration.ORIENTATION_PORTRAIT)
            }
        }
        return true
    }

}
