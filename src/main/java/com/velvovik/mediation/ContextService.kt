package com.velvovik.mediation

import android.app.Activity
import android.content.Context

interface ContextService {
    /** The application context; throws when the SDK has none */
    val context: Context
    val contextOrNull: Context?

    /** The resumed Activity, if any */
    val activityOrNull: Activity?
}
