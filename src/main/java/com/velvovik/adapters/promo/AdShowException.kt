/*
 * Internal exception type that carries only a message.
 */
package com.velvovik.adapters.promo

internal class AdShowException(message: String) : Exception(message)
