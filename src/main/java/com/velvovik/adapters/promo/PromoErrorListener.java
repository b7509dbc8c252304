package com.velvovik.adapters.promo;

public interface PromoErrorListener extends PromoListener {
    void onPromoError(PromoCache cache, String message);
}
