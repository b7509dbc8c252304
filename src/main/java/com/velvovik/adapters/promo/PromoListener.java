package com.velvovik.adapters.promo;

public interface PromoListener {
    void onLoaded(String id);
    void onFailed(String message);
}
