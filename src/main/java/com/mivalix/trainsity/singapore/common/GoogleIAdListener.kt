/*
 * Starts a pending Intent once an interstitial ad is closed; callers set intent beforehand, and
 * while it is null closing the ad starts nothing.
 */
package com.mivalix.trainsity.singapore.common

import android.content.Context
import android.content.Intent
import com.google.android.gms.ads.AdListener

/**
 * Listener for Interstitial Ads
 */
class GoogleIAdListener(
        private val mContext: Context,
        private val mInterstitialAdId: String
) : AdListener() {

    var intent: Intent? = null

    override fun onAdClosed() {
        val intent = this.intent
        if (intent != null) {
            mContext.startActivity(intent)
        }
        super.onAdClosed()
    }
}
