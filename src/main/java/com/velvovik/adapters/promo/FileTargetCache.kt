/*
 * Stores promo files in a folder under the app cache directory and downloads missing ones on a
 * background task. fetch checks the target, allows one request per 20 seconds per instance,
 * resolves the URL and posts a DownloadTask through CASHandler.postIO. saveBytes clears the stored
 * task so that a later fetch can run. checkStatus and remove bring the PromoCache state in line
 * with the disk, and load always returns null.
 */
package com.velvovik.adapters.promo

import android.util.Log
import com.velvovik.sdk.base.CASHandler
import java.io.File

internal open class FileTargetCache : AssetStorage {

    /**
     * Epoch milliseconds before which fetch refuses to start a new download.
     */
    private var nextRequestTime: Long = 0
    /**
     * Download in flight; while it is unfinished, fetch returns without posting another task.
     */
    private var downloadTask: DownloadTask? = null


    override fun load(target: PromoCache, logger: PromoListener): Any? {
        return null
    }

    /**
     * Builds the file from alias, suffix and a type extension; other types get null without
     * changing state.
     */
    override fun getFile(target: PromoCache): File? {
        val suffix = when (target.type) {
            PromoType.VIDEO -> ".mp4"
            PromoType.ICON -> ".icon"
            PromoType.PROMO -> ".texture"
            else -> return null
        }

        val app = target.adUnit
        if (app != null) {
            try {
                val path = TargetAdManager.contextService?.contextOrNull?.cacheDir
                val dir = File(path, "/psvtargetadcache/")
                dir.mkdirs()
                // Example: alias "abc" with suffix "+0" gives "abc.icon" for an icon, and suffix
                // "+2" gives "abc+2.icon".
                val localSuffix = if (app.suffix == "+0") "" else app.suffix
                return File(dir, app.alias + localSuffix + suffix)
            } catch (e: SecurityException) {
                Log.e("CASTargetAds", "Get path" + e.localizedMessage)
            } catch (t: Throwable) {
                TargetAdManager.logError("", t)
            }
        }

        // Reached when adUnit is null or building the path threw; the Error state makes
        // checkStatus report "Invalid".
        target.state = PromoCache.Error
        return null
    }

    /**
     * Ignores the bytes; clearing the task lets the next fetch pass the in-flight check.
     */
    override fun saveBytes(target: PromoCache, bytes: ByteArray?) {
        downloadTask = null
    }

    /**
     * Checks run in order: file path, network, running task, throttle, unit, each reporting
     * through notifyStateChanged except the running-task case.
     */
    override fun fetch(target: PromoCache, logger: PromoListener) {
        val file = target.getFile()
        if (file == null) {
            target.notifyStateChanged(PromoCache.Error, "Cache path is NULL", null)
            return
        }
        if (!CASHandler.isNetworkConnected()) {
            target.notifyStateChanged(PromoCache.NetworkError, null, null)
            return
        }
        val task = downloadTask
        if (task != null && !task.isFinished()) {
            logger.onLoaded("Cache still loading and wait are done.")
            return
        }
        val time = System.currentTimeMillis()
        // A throttled call reports Loading rather than Error, so the entry stays eligible for a
        // later fetch.
        if (nextRequestTime > time) {
            target.notifyStateChanged(PromoCache.Loading, "Request cannot be so often. Please wait.", null)
            return
        }
        val app = target.adUnit
        if (app == null) {
            target.notifyStateChanged(PromoCache.Error, "Cache App is NULL", null)
            return
        }

        // Set before the URL is resolved, so even an unsupported type blocks further requests for
        // 20 seconds.
        nextRequestTime = time + 20_000

        var url = app.getContent(target.type)
        // Without a usable content URL, video and promo entries get a default address from alias,
        // full suffix and extension; icons and other types fail.
        if (url.isNullOrEmpty() || url == "default") {
            val ext = when(target.type) {
                PromoType.VIDEO -> ".mp4"
                PromoType.PROMO -> ".jpg"
                else -> {
                    target.notifyStateChanged(
                        PromoCache.Error,
                        "Not supported cache " + target.getTypeName(),
                        null
                    )
                    return
                }
            }
            val path = app.alias + app.suffix
            url = "https://cdn.promo.example/data/HomeVideoAd/$path$ext"
        }

        if (!url.startsWith("http")) {
            url = "https://$url"
        }

        try {
            val downloadTask = DownloadTask(url, file, target, logger)
            this.downloadTask = downloadTask
            CASHandler.postIO(downloadTask)
        } catch (t: Throwable) {
            TargetAdManager.logError("", t)
            target.notifyStateChanged(PromoCache.Error, t.localizedMessage, null)
            downloadTask = null
        }
    }

    /**
     * Returns "Invalid" for Error; otherwise, when no download is running, sets Ready for a
     * complete file or Missing for a Ready entry whose file is gone.
     */
    override fun checkStatus(target: PromoCache): String? {
        if (target.state == PromoCache.Error) {
            return "Invalid"
        }
        val task = downloadTask
        if (task == null || task.isFinished()) {
            val cache = getFile(target)
            if (cache != null && PromoCache.isCacheComplete(cache)) {
                target.state = PromoCache.Ready
            } else if (target.isReady()) {
                TargetAdManager.log("validContent: ${target.getTypeName()} set Ready but file not found $cache")
                target.state = PromoCache.Missing
            }
        }
        return null
    }

    override fun remove(target: PromoCache) {
        try {
            val cache = target.getFile()
            if (cache?.exists() == true) {
                TargetAdManager.log("delete cache ${target.getTypeName()} content: $cache")
                cache.delete()
            }
        } catch (t: Throwable) {
            TargetAdManager.logError("delete cached ${target.getTypeName()}", t)
        }
        // State becomes Missing even when the file was absent or deletion threw.
        target.state = PromoCache.Missing
    }
}
