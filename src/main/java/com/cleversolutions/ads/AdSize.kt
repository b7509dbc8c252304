/*
 * Ad slot dimensions; as a data class, two sizes with equal width and height compare equal.
 */
package com.cleversolutions.ads

data class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
