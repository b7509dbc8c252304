package com.velvovik.adapters.ironsource

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo

/** A LevelPlay agent: the bidding unit reads its ad info and names its winning network */
interface AdInfoProvider {
    fun getAdInfo(): AdInfo?
    fun setNetwork(value: String?)
    fun setIdentifier(value: String?)
}
