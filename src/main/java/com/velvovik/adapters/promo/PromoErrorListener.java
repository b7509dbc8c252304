/*
 * Extends PromoListener with a third callback that passes a PromoCache along with a message.
 */
package com.velvovik.adapters.promo;

public interface PromoErrorListener extends PromoListener {
    void onCacheStateChanged(PromoCache cache, String message);
}
