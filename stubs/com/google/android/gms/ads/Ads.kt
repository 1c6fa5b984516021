/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads is not served): an ad service, so not
 * rebuilt. Only the members this app calls; nothing is ever requested from a network.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: LoadAdError) {}
    open fun onAdClosed() {}
}

class LoadAdError(val code: Int, val message: String) {
    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

class AdRequest private constructor() {
    class Builder {
        /**
         * The extras bundle is dropped here, while the real SDK sends it with the request.
         */
        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle): Builder = this
        fun build() = AdRequest()
    }
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var mTestDeviceIds: List<String> = emptyList()
        fun setTestDeviceIds(ids: List<String>): Builder = apply { mTestDeviceIds = ids }
        fun build() = RequestConfiguration(mTestDeviceIds)
    }
}

object MobileAds {
    private var mRequestConfiguration: RequestConfiguration? = null

    fun initialize(context: Context) {}

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        mRequestConfiguration = configuration
    }
}
