package com.velvovik.internal.services

import android.content.SharedPreferences

internal object AdsPreferences {
    fun saveEnabledTypes(preferences: SharedPreferences, flags: Int) {
        preferences.edit().putInt("enabledTypes", flags).apply()
    }

    /** Adds the size flags to the banner sizes used so far */
    fun saveBannerSizes(preferences: SharedPreferences, flags: Int) {
        preferences.edit().putInt("bannerSizes", preferences.getInt("bannerSizes", 0) or flags).apply()
    }
}
