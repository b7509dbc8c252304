/*
 * Abstracts storage of promo assets, each addressed by a PromoCache; load and fetch also take a
 * PromoListener, and getFile maps an entry to a File.
 */
package com.velvovik.adapters.promo;

import java.io.File;

public interface AssetStorage {
    Object load(PromoCache creative, PromoListener callback);
    String checkStatus(PromoCache promo);
    void saveBytes(PromoCache promo, byte[] data);
    void remove(PromoCache promo);
    void fetch(PromoCache promo, PromoListener callback);
    File getFile(PromoCache promo);
}
