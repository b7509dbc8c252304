/*
 * Storage strategy that PromoCache uses for playable entries: it has no file and no content, and a
 * fetch moves the entry straight to Error.
 */
package com.velvovik.adapters.promo

import java.io.File

internal class UnsupportedCacheStrategy : AssetStorage {

    override fun load(target: PromoCache, logger: PromoListener): Any? {
        return null
    }

    override fun getFile(target: PromoCache): File? {
        return null
    }

    override fun saveBytes(target: PromoCache, bytes: ByteArray?) {

    }

    override fun fetch(target: PromoCache, logger: PromoListener) {
        target.notifyStateChanged(PromoCache.Error, "Format not supported", null)
    }

    /**
     * A non-null status is always returned, so callers see these entries as unusable.
     */
    override fun checkStatus(target: PromoCache): String? {
        return "Not supported"
    }

    override fun remove(target: PromoCache) {

    }
}
