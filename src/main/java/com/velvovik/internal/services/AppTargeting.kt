/*
 * Holds the device, app and user fields of bid requests; update refills the derived ones from the
 * app's context and a config, while the rest keep their values unless set elsewhere.
 */
package com.velvovik.internal.services

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import com.velvovik.internal.RemoteConfig
import java.security.MessageDigest
import java.util.Locale

/**
 * What bid requests tell of the device, the app and the user.
 * A field nothing here can fill stays null.
 */
class AppTargeting {
    var advertId: String? = null
    var appSetId: String? = null
    var advertLimitTracking = 0
    var ipV4: String? = null
    var ipV6: String? = null
    var countryIso3: String? = null
    var appStoreUrl: String? = null
    var appName: String? = null
    var appVersion: String? = null
    var secureRequest = 1
    var blockedIABCategory: List<String>? = null
    var blockedAdDomain: List<String>? = null
    var blockedAdApps: List<String>? = null
    var deviceUserAgent = ""
    var deviceType = 4
    var carrierName: String? = null
    var deviceIdMD5: String? = null

    internal fun update(context: Context, config: RemoteConfig) {
        val ip = config.ip
        // An address containing a colon counts as IPv6, any other as IPv4; with no IP both become
        // null.
        ipV4 = ip?.takeIf { !it.contains(':') }
        ipV6 = ip?.takeIf { it.contains(':') }
        countryIso3 = config.country?.let {
            try {
                // Two-letter code to three-letter, for example DE to DEU; a code with no such form
                // becomes null.
                Locale("", it).isO3Country
            } catch (e: Throwable) {
                null
            }
        }
        val packageName = context.packageName
        appStoreUrl = "https://play.google.com/store/apps/details?id=$packageName"
        appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        appVersion = try {
            context.packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Throwable) {
            null
        }
        // Empty when the http.agent system property is unset.
        deviceUserAgent = System.getProperty("http.agent") ?: ""
        // 5 when the smallest screen width is at least 600dp, otherwise 4.
        deviceType = if (context.resources.configuration.smallestScreenWidthDp >= 600) 5 else 4
        carrierName = context.getSystemService(TelephonyManager::class.java)?.networkOperatorName
        deviceIdMD5 = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.let {
            // Lowercase hex of the MD5 of the Android ID, 32 characters; null when there is no ID.
            MessageDigest.getInstance("MD5").digest(it.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
