/*
 * Promo content type codes, each a distinct bit, matched exactly by TargetAdKit.getContent.
 */
package com.velvovik.adapters.promo

internal object PromoType {
    const val ICON = 1
    const val PROMO = 2
    const val VIDEO = 4
    const val PLAYABLE = 8
}
