/*
 * Keeps the decoded bitmap for a promo file in a SoftReference on top of the file cache. load
 * returns the held bitmap or else decodes the file from disk, and saveBytes decodes incoming bytes
 * before the base class saves them. If the garbage collector clears the reference, the next load
 * decodes the file again.
 */
package com.velvovik.adapters.promo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileInputStream
import java.lang.ref.SoftReference

internal class BitmapCache : FileTargetCache() {

	private var bitmapRef: SoftReference<Bitmap>? = null

	override fun load(target: PromoCache, logger: PromoListener): Any? {
		val oldBitmap = bitmapRef?.get()
		// A bitmap still held by the soft reference is returned without touching the disk.
		if (oldBitmap != null) return oldBitmap
		val file = getFile(target)
		// If getFile returns null or the file is absent, nothing is decoded and the null oldBitmap
		// is returned.
		if (file?.exists() == true) {
			val path = file.absolutePath
			try {
				val opt = BitmapFactory.Options()
				FileInputStream(file).use { fis ->
					val bitmap = BitmapFactory.decodeStream(fis, null, opt)
					// A null decode result is reported through onFailed, and the method then
					// returns null.
					if (bitmap == null) {
						logger.onFailed(target.getTypeName() + " Bitmap load in memory failed " + path)
					} else {
						logger.onLoaded(target.getTypeName() + " Bitmap load in memory successes " + path)
						bitmapRef = SoftReference(bitmap)
						return bitmap
					}
				}
			} catch (e: Throwable) {
				TargetAdManager.logError("Create " + target.getTypeName() + " bitmap " + path, e)
			}
		}
		return oldBitmap
	}

	override fun saveBytes(target: PromoCache, fileBytes: ByteArray?) {
		// Decoding happens only for a ready target with non-null bytes, but the base save runs in
		// every case.
		if (target.isReady() && fileBytes != null) {
			try {
				val bitmap = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.size)
				if (bitmap != null) bitmapRef = SoftReference(bitmap)
			} catch (e: Throwable) {
				TargetAdManager.logError("Create " + target.getTypeName() + " bitmap", e)
			}
		}
		super.saveBytes(target, fileBytes)
	}

	override fun remove(target: PromoCache) {
		// The bitmap is dropped before the files are removed, so a later load cannot return a
		// stale image.
		bitmapRef = null
		super.remove(target)
	}
}
