/*
 * Holds one app's promo kit fields plus a list of PromoCache entries, one per promo type flag.
 * applyKit copies a fetched kit once per instance, guarded by awaitingKit. When the delay in
 * minutes has passed since the last reset, it also resets the entry states and the impression
 * caps. checkCache decides whether the kit can serve the requested flags. Before querying or
 * changing an entry, each method sets the entry's adUnit to this kit.
 */
package com.velvovik.adapters.promo

internal class TargetAdKitCache : TargetAdKit {

	/**
	 * Minutes since the epoch at the last reset; 0 means never, which forces a reset on the first
	 * applyKit.
	 */
	private var lastResetMinutes: Long = 0L
	val entries = ArrayList<PromoCache>()
	var cacheAge = 0
	/**
	 * Three cap slots, each starting at and reset to Short.MIN_VALUE.
	 */
	val impressionCaps = ShortArray(3) { Short.MIN_VALUE }
	/**
	 * The field is JVM-transient and starts as true in every new instance, so each instance
	 * accepts one applyKit.
	 */
	@Transient
	var awaitingKit = true

	constructor(alias: String, suffix: String) : super(alias, suffix)

	/**
	 * The kit is applied at once, because awaitingKit is still true at this point.
	 */
	constructor(kit: TargetAdKit) : this(kit.alias, kit.suffix) {
		applyKit(kit)
	}

	fun clearOldCache() {
		TargetAdManager.log("Too old cache deleted: " + alias + suffix + " with age " + cacheAge)
		icon = null
		title = null
		promo = null
		video = null
		playable = null
		langs = null
		banner_url = null
		inter_url = null
		reward_url = null
		entries.forEach { promo ->
			promo.adUnit = this
			// Entries already Missing are not deleted a second time.
			if (promo.state != PromoCache.Missing) {
				promo.delete()
				promo.state = PromoCache.Missing
			}
		}
		entries.clear()
	}

	fun isEntryReady(flag: Int): Boolean {
		// Returns false when no entry of that type exists, and calls getStatus before isReady, as
		// the other lookups do.
		val cache = findEntry(flag) ?: return false
		cache.adUnit = this
		cache.getStatus()
		return cache.isReady()
	}

	fun findEntry(promoFlag: Int): PromoCache? {
		// Matches by exact type, so a combined flag finds only an entry stored under that same
		// combined value.
		return entries.find { it.type == promoFlag }
	}

	fun getOrCreateEntry(promoFlag: Int): PromoCache {
		var cache = findEntry(promoFlag)
		if (cache == null) {
			cache = PromoCache()
			cache.type = promoFlag
			entries.add(cache)
		}
		cache.adUnit = this
		cache.getStatus()
		return cache
	}

	fun setCacheState(code: Int) {
		TargetAdManager.log("Cache state set to code $code for " + alias + suffix)
		entries.forEach { entry ->
			entry.state = code
			entry.adUnit = this
		}
	}

	fun resetCacheCode(code: Int) {
		TargetAdManager.log("Cache deleted and set code $code for " + alias + suffix)
		// An empty list gets an ICON placeholder so that the code is still recorded, because
		// isInstalled reads the first entry.
		if (entries.isEmpty()) {
			val cache = PromoCache()
			cache.type = PromoType.ICON
			entries.add(cache)
		}
		entries.forEach { entry ->
			entry.adUnit = this
			// Entries already holding this code keep their files.
			if (entry.state != code) {
				entry.delete()
				entry.state = code
			}
		}
	}

	fun isInstalled(): Boolean {
		// Only the first entry is checked, and an empty list gives false.
		return entries.firstOrNull()?.state == -2
	}

	fun addObserver(promoFlag: Int, observer: PromoErrorListener) {
		val cache = getOrCreateEntry(promoFlag)
		cache.addObserver(observer)
	}

	fun removeObserver(promoFlag: Int, observer: PromoErrorListener) {
		findEntry(promoFlag)?.observers?.remove(observer)
	}

	fun removeAllObservers(observer: PromoErrorListener) {
		entries.forEach { entry ->
			entry.observers?.remove(observer)
		}
	}

	fun hasNoActiveEvents(): Boolean {
		// True when no entry has an observer root; entries with null observers count as idle.
		return entries.none { it.observers?.root != null }
	}

	fun applyKit(other: TargetAdKit) {
		if (awaitingKit) {
			awaitingKit = false
			icon = other.icon
			title = other.title
			promo = other.promo
			video = other.video
			playable = other.playable
			delay = other.delay
			hits = other.hits
			langs = other.langs
			banner_url = other.banner_url
			inter_url = other.inter_url
			reward_url = other.reward_url
			screen = other.screen
			cacheAge = 0
			val nowMinutes = System.currentTimeMillis() / 60000
			// Example: with delay 60 and lastResetMinutes 1000, a time of 1061 gives 1001 > 1000
			// and resets, while 1060 does not. A negative delay allows only the first reset. For
			// an installed kit the states are kept, but the caps are still reset.
			if (lastResetMinutes == 0L || (delay >= 0 && nowMinutes - delay > lastResetMinutes)) {
				if (!isInstalled()) setCacheState(PromoCache.Missing)
				lastResetMinutes = nowMinutes
				impressionCaps.fill(Short.MIN_VALUE)
				TargetAdManager.log("Reset impression cap for " + alias + suffix)
			}
		}
	}

	fun checkCache(flags: Int, canRequestAd: Boolean): AppLookupResult {
		// A screen value of 0 skips the device and orientation checks, which apply only when video
		// or playable is requested.
		if (screen != 0) {
			if (TargetAdManager.hasFlags(flags, PromoType.VIDEO) || TargetAdManager.hasFlags(flags, PromoType.PLAYABLE)) {
				if (!ScreenFlags.isValidFlags(screen)) {
					return AppLookupResult(null, 6, "Device type not supported")
				} else if (!ScreenFlags.isOrientationAllowed(screen)) {
					return AppLookupResult(null, 3, "Orientation not supported")
				}
			}
		}
		// Entries reporting a status drop their flags; any other flag left means a usable cache
		var targetFlag = flags
		var statusMessage = " "
		for (promo in entries) {
			promo.adUnit = this
			// Any installed entry ends the lookup with code 6, because this check runs before the
			// type filter.
			if (promo.state == -2) return AppLookupResult(null, 6, "Already installed")
			// Skips entries whose type bits are not all still in targetFlag.
			if (promo.type and targetFlag != promo.type) continue
			val status = promo.getStatus()
			if (status.isNullOrEmpty()) {
				// An entry with no status that is not ready blocks the lookup only when
				// canRequestAd is true.
				if (canRequestAd && !promo.isReady()) {
					return AppLookupResult(null, 3, promo.getTypeName() + " Not ready")
				}
				continue
			} else {
				statusMessage += promo.getTypeName() + " " + status + "|"
				targetFlag = targetFlag and promo.type.inv()
				continue
			}
		}
		// Example: flags ICON|VIDEO where video reports a status leave ICON, so the lookup fails.
		// An icon alone, or no flags left, never counts as usable.
		if (targetFlag != 0 && targetFlag != PromoType.ICON) return AppLookupResult(this, 1, "")
		TargetAdManager.log("Invalid cache for " + alias + suffix)
		return AppLookupResult(null, 3, statusMessage)
	}
}
