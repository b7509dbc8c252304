/*
 * Callback pair that reports a promo load success or failure, each with a message string.
 */
package com.velvovik.adapters.promo;

public interface PromoListener {
    void onLoaded(String message);
    void onFailed(String message);
}
