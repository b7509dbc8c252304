package com.velvovik.internal.services

import com.cleversolutions.ads.android.CAS

/**
 * The privacy regulations that apply to the user, from the config's country and the app's settings.
 */
internal class Privacy {
    /** "gdpr", "ccpa" or empty */
    val consentType: String
        get() = when (ServiceContainer.country) {
            in GDPR_COUNTRIES -> "gdpr"
            "US" -> "ccpa"
            else -> ""
        }

    val isAppliesGDPR get() = consentType == "gdpr"

    val isAppliesCCPA get() = consentType == "ccpa"

    /** 1 when the device id must not be sent */
    val deviceIdMode get() = if (isAppliesCOPPA("") == true) 1 else 0

    fun isAppliesCOPPA(network: String): Boolean? = when (CAS.settings.taggedAudience) {
        1 -> true
        2 -> false
        else -> null
    }

    fun hasConsentGDPR(network: String): Boolean? = when (CAS.settings.userConsent) {
        1 -> true
        2 -> false
        else -> null
    }

    fun getUSPrivacy(network: String) = when (CAS.settings.ccpaStatus) {
        1 -> "1YY-"
        2 -> "1YN-"
        else -> "1---"
    }

    private companion object {
        val GDPR_COUNTRIES = setOf(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH"
        )
    }
}
