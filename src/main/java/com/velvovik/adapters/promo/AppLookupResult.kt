/*
 * Outcome of a cache lookup: the matched app or null, a code and a message.
 */
package com.velvovik.adapters.promo

internal class AppLookupResult(
    val app: TargetAdKitCache?,
    val resultCode: Int,
    val message: String
)
