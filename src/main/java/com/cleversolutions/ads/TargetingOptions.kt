package com.cleversolutions.ads

import android.location.Location

class TargetingOptions {
    /** Age of the user, 0 when unknown */
    var age = 0

    /** 0 unknown, 1 male, 2 female */
    var gender = 0

    var location: Location? = null
}
