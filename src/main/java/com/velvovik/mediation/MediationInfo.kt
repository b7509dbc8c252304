/*
 * Holds one configured unit that Gson fills from the keys named in SerializedName. readSettings
 * parses the settings JSON into an org.json object once, treating null settings as {}, and reuses
 * that object until freeMemory clears it.
 */
package com.velvovik.mediation

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * One unit of the configuration.
 */
class MediationInfo(
    @SerializedName("net")
    var network: String = "",
    @SerializedName("label")
    var label: String = "",
    @SerializedName("id")
    var identifier: String = "",
    @SerializedName("settings")
    var settings: JsonObject? = null,
    @SerializedName("bid")
    var isBidding: Boolean = false
) {
    /**
     * Transient keeps Gson from writing or reading this cache.
     */
    @Transient
    private var parsedSettings: JSONObject? = null

    fun readSettings(): JSONObject {
        return parsedSettings ?: JSONObject(settings?.toString() ?: "{}").also {
            parsedSettings = it
        }
    }

    fun freeMemory() {
        parsedSettings = null
    }

    override fun toString() = "$network:$label"
}
