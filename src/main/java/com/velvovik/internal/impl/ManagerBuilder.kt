/*
 * Collects manager settings through chained with-calls, each returning the builder. build then
 * stores the context and hands the builder itself to MediationManagerImpl, with the getters
 * exposing every setting.
 */
package com.velvovik.internal.impl

import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager

/**
 * The start of the SDK: builds a mediation manager.
 */
class ManagerBuilder {
    private var managerId = ""
    /**
     * All three ad types are enabled unless withAdTypes is called.
     */
    private var enabledTypes = AdType.Banner.toFlag() or AdType.Interstitial.toFlag() or
            AdType.Rewarded.toFlag()
    private var initListener: InitializationListener? = null
    private var testAdMode = false
    private var userId = ""
    private var requestPrefix: String? = null
    private var requestSuffix: String? = null
    private var context: Context? = null

    fun withManagerId(id: String) = apply { managerId = id }

    fun withAdTypes(vararg types: AdType) = apply {
        // Replaces the default rather than adding to it; no arguments leaves no type enabled.
        enabledTypes = types.fold(0) { flags, type -> flags or type.toFlag() }
    }

    fun withInitListener(listener: InitializationListener?) = apply { initListener = listener }

    fun withTestAdMode(enabled: Boolean) = apply { testAdMode = enabled }

    fun withUserID(id: String) = apply { userId = id }

    /** The framework name and version the app is built with */
    fun withFramework(name: String, version: String) = apply {
        requestPrefix = name
        requestSuffix = version
    }

    fun getManagerId() = managerId
    fun getEnabledTypes() = enabledTypes
    fun getInitListener() = initListener
    fun isTestAdMode() = testAdMode
    fun getUserId() = userId
    fun getRequestPrefix() = requestPrefix
    fun getRequestSuffix() = requestSuffix
    /**
     * Throws NullPointerException if called before build has stored a context.
     */
    fun getContext(): Context = context!!

    fun build(context: Context): MediationManager {
        this.context = context
        return MediationManagerImpl(this)
    }
}
