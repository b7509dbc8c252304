/*
 * Text and link data for a last-page ad; image and icon URLs may be null.
 */
package com.cleversolutions.ads

data class LastPageAdContent(
    val headline: String,
    val adText: String,
    val destinationURL: String,
    val imageURL: String?,
    val iconURL: String?
)
