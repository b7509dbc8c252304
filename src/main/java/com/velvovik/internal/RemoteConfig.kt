package com.velvovik.internal

import com.velvovik.mediation.MediationInfo

/**
 * The mediation configuration of a manager, as the settings server answers it.
 * Floor i of each type belongs to unit i; a floor of 0 leaves the unit out.
 */
internal class RemoteConfig {
    var appId: String? = null
    var configKey: String? = null
    var country: String? = null
    var admobAppId: String? = null

    /** The user's IP address as the server saw it */
    var ip: String? = null
    var units: Array<MediationInfo> = emptyArray()
    var bannerFloors = FloatArray(0)
    var interstitialFloors = FloatArray(0)
    var rewardedFloors = FloatArray(0)
    var verified = false

    /** Takes from [other] what this configuration lacks */
    fun merge(other: RemoteConfig) {
        appId = appId ?: other.appId
        configKey = configKey ?: other.configKey
        country = country ?: other.country
        admobAppId = admobAppId ?: other.admobAppId
        ip = ip ?: other.ip
    }
}
