/*
 * Serializable description of one cross-promo target app: alias and suffix, a content reference
 * per promo type, impression cap, languages, URLs per ad format and screen bits. fromInfo fills it
 * from a mediation unit's settings; createAnyKit gives a kit aliased any with no content.
 */
package com.velvovik.adapters.promo

import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.NotFoundIDException
import java.io.Serializable

internal open class TargetAdKit(val alias: String, val suffix: String) : Serializable {
    var icon: String? = null
    var title: String? = null
    var promo: String? = null
    var video: String? = null
    var playable: String? = null
    /** Minutes between impression cap resets, negative for never */
    var delay = 1440
    /** Impressions of each ad type between cap resets */
    var hits = 3
    var langs: String? = null
    var banner_url: String? = null
    var inter_url: String? = null
    var reward_url: String? = null
    /** ScreenFlags bits */
    var screen = 0

    /**
     * Only one exact PromoType value matches; a combined value such as 3 returns null.
     */
    fun getContent(type: Int): String? = when (type) {
        PromoType.ICON -> icon
        PromoType.PROMO -> promo
        PromoType.VIDEO -> video
        PromoType.PLAYABLE -> playable
        else -> null
    }

    /**
     * A kit whose title is null or empty is named by its alias.
     */
    fun getRealTitle(): String = title.takeUnless { it.isNullOrEmpty() } ?: alias

    companion object {
        fun createAnyKit() = TargetAdKit("any", "")

        @Throws(NotFoundIDException::class)
        fun fromInfo(info: MediationInfo): TargetAdKit {
            val json = info.readSettings()
            val alias = json.optString("alias")
            // Alias is the only required key; each other missing key keeps its default: null
            // strings, delay 1440 minutes (one day), hits 3, screen 0.
            if (alias.isEmpty()) throw NotFoundIDException("CrossPromo alias not found")
            return TargetAdKit(alias, json.optString("suffix")).apply {
                icon = json.optString("icon", null)
                title = json.optString("title", null)
                promo = json.optString("promo", null)
                video = json.optString("video", null)
                playable = json.optString("playable", null)
                delay = json.optInt("delay", delay)
                hits = json.optInt("hits", hits)
                langs = json.optString("langs", null)
                banner_url = json.optString("banner_url", null)
                inter_url = json.optString("inter_url", null)
                reward_url = json.optString("reward_url", null)
                screen = json.optInt("screen")
            }
        }
    }
}
