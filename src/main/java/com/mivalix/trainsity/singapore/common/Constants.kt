package com.mivalix.trainsity.singapore.common

/**
 * Constants for MRT Singapore Application
 * Local configuration values for Google Ads
 */
object Constants {

    // Google AdMob Variables
    // AdMob Publisher ID
    const val ADMOB_PUBLISHER_ID = "pub-0000000000000000"
}
