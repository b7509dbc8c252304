/*
 * An Exception subclass whose message defaults to "ID not found" when none is given.
 */
package com.velvovik.mediation

class NotFoundIDException(message: String = "ID not found") : Exception(message)
