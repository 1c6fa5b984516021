/*
 * Keeps a banner AdView hidden until an ad actually loads: construction hides it, a successful
 * load shows it, and a failed load hides it again.
 */
package com.mivalix.trainsity.singapore.common

import android.content.Context
import android.util.Log
import android.view.View
import com.mivalix.trainsity.singapore.utils.LoggerConfig
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

/**
 * Simple ad listener for banner ads
 */
class GoogleAdListener(
        private val mContext: Context,
        private val mAdView: AdView
) : AdListener() {

    override fun onAdFailedToLoad(errorCode: LoadAdError) {
        super.onAdFailedToLoad(errorCode)
        mAdView.visibility = View.GONE
        if (LoggerConfig.ON) Log.d("GoogleAdListener", "onAdFailedToLoad")
    }

    init {
        // GONE rather than INVISIBLE, so an empty banner takes no layout space.
        mAdView.visibility = View.GONE
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        mAdView.visibility = View.VISIBLE
    }
}
