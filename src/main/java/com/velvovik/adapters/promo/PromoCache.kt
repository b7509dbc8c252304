/*
 * Tracks the state of one promo asset of a given type and routes loading, file lookup, status and
 * removal to a storage strategy chosen from that type. addObserver either reports a settled state
 * to the new observer at once or starts a fetch. notifyStateChanged updates the state, passes the
 * bytes to the strategy, notifies every observer and saves the shared cache. Only type and state
 * are serialized, while the unit, observers and strategy are transient and come back null after
 * reading. The companion reads and writes the sidecar metadata file that marks a download as
 * complete.
 */
package com.velvovik.adapters.promo

import android.util.Log
import com.velvovik.sdk.base.CASEvent
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

internal class PromoCache : Serializable {

    var type: Int = 0

    @Transient
    var adUnit: TargetAdKitCache? = null

    /**
     * One of the companion constants; new entries start as Missing.
     */
    var state: Int = Missing

    fun delete() {
        getStrategy().remove(this)
    }

    fun getContent(logger: PromoListener): Any? {
        return getStrategy().load(this, logger)
    }

    /**
     * The strategy sees the bytes before observers run, so a file strategy has cleared its
     * download task by the time they react.
     */
    fun notifyStateChanged(state: Int, message: String?, data: ByteArray?) {
        this.state = state
        getStrategy().saveBytes(this, data)
        val list = observers
        if (list != null) {
            var receiver = list.getRoot()
            while (receiver != null) {
                // The next link is taken before the call, so an observer that removes itself does
                // not break the walk.
                val next = receiver.getNext()
                try {
                    receiver.getValue().onCacheStateChanged(this, message)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
                receiver = next
            }
        }
        TargetAdManager.cache.saveToDisk()
    }

    @Transient
    var observers : CASEvent<PromoErrorListener>? = null
        private set

    fun addObserver(observer: PromoErrorListener) {
        val event = observers
        if (event == null) {
            val event = CASEvent<PromoErrorListener>()
            event.add(observer)
            observers = event
        } else {
            event.add(observer)
        }

        // Ready, Error or any other value answers the observer at once; Missing, NetworkError and
        // Loading start a fetch, and the strategy decides whether a request is already running.
        if (state !in listOf(Missing, NetworkError, Loading)) {
                observer.onLoaded("No need to load Cache ${getTypeName()} with state $state")
                observer.onCacheStateChanged(this, null)
        } else {
            observer.onLoaded("Begin load cache ${getTypeName()} with state $state")
            getStrategy().fetch(this, observer)
        }
    }

    fun getFile(): File? {
        return getStrategy().getFile(this)
    }

    fun getStatus(): String? {
        return getStrategy().checkStatus(this)
    }

    fun isReady(): Boolean {
        return Ready == state
    }

    fun getTypeName(): String {
        return when(type) {
            PromoType.ICON -> "Icon"
            PromoType.PROMO -> "Promo"
            PromoType.VIDEO -> "Video"
            PromoType.PLAYABLE -> "Playable"
            else -> type.toString()
        }
    }

    @Transient
    private var strategy: AssetStorage? = null

    /**
     * Created once on first use and cached, so type must be set before any strategy call; a later
     * type change keeps the old strategy.
     */
    private fun getStrategy(): AssetStorage {
        return strategy ?: {
            val newValue = when (type) {
                PromoType.VIDEO -> {
                    FileTargetCache()
                }
                PromoType.ICON -> {
                    BitmapCache()
                }
                PromoType.PROMO -> {
                    BitmapCache()
                }
                PromoType.PLAYABLE -> {
                    UnsupportedCacheStrategy()
                }
                else -> {
                    FileTargetCache()
                }
            }
            strategy = newValue
            newValue
        }()
    }

    override fun toString(): String {
        return "${getTypeName()}:$state"
    }

    companion object {
        const val Missing = 0
        const val Loading = 5
        const val Ready = 1
        const val Error = -1
        const val NetworkError = 2

        /**
         * Returns an empty map when the file is missing or cannot be read as a map.
         */
        fun readMeta(metaFile: File): HashMap<String, String?> {
            try {
                if (!metaFile.exists()) {
                    return hashMapOf()
                }
                FileInputStream(metaFile).use { file ->
                    return ObjectInputStream(file).readObject() as HashMap<String, String?>
                }
            } catch (t: Throwable) {
                TargetAdManager.logError("Read Meta file cache", t)
                return hashMapOf()
            }
        }

        /**
         * An empty map is never written, so an existing file is left as it was.
         */
        fun writeMeta(metaFile: File, meta: HashMap<String, String>) {
            if (meta.isEmpty()) {
                return
            }
            try {
                ObjectOutputStream(FileOutputStream(metaFile)).use { output ->
                    output.writeObject(meta)
                }
            } catch (t: Throwable) {
                TargetAdManager.logError("Write Meta file cache", t)
            }
        }

        fun isCacheComplete(cacheFile: File): Boolean {
            try {
                // Sidecar path is the cache path plus ".casMeta", for example "abc.icon.casMeta".
                val metaFile = File("${cacheFile.path}.casMeta")
                // A missing or zero-length file is incomplete, and any stale sidecar is deleted
                // with it.
                if (!cacheFile.exists() || cacheFile.length() == 0L) {
                    if (metaFile.exists()) {
                        metaFile.delete()
                    }
                    return false
                }
                val meta = readMeta(metaFile)
                // Complete only when the sidecar holds "1" under "Complete"; a missing sidecar
                // reads as an empty map and gives false.
                return meta["Complete"] == "1"
            } catch (t: Throwable) {
                TargetAdManager.logError("", t)
            }
            return false
        }
    }
}
