/*
 * Wraps Google's User Messaging Platform to gather ad consent and tell a listener when ads may be
 * requested. checkConsent must run first, because it assigns the consent information that
 * isPrivacyOptionsRequired, canRequestAds and the later callbacks read. It requests a consent info
 * update, shows the consent form if one is required, and after the form is dismissed notifies the
 * Callbacks listener if ads are allowed. It also notifies at once when consent from an earlier
 * session already permits ads. Until setListener is called, notifications go to a no-op listener.
 */
package com.mivalix.trainsity.singapore.common

import android.app.Activity
import android.content.Context
import android.util.Log
import com.mivalix.trainsity.singapore.utils.LoggerConfig
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Utility class for loading GDPR consent forms
 */
class UmpConsentManager(context: Context) {

    interface Callbacks {
        fun onConsentUpdate(consentInformation: ConsentInformation)
    }

    companion object {
        private const val TAG = "UmpConsentManager"
        @Volatile
        private var mInstance: UmpConsentManager? = null

        /**
         * No-op default, so mCallbacks is never null and notifications sent before setListener are
         * dropped.
         */
        private val sDummyCallbacks: Callbacks = object : Callbacks {
            override fun onConsentUpdate(consentInformation: ConsentInformation) {

            }
        }

        @Synchronized
        fun getInstance(context: Context): UmpConsentManager {
            // Each call builds a fresh manager and overwrites the stored one, so a listener set on
            // an earlier instance does not carry over.
            mInstance = UmpConsentManager(context)
            return mInstance!!
        }
    }

    /**
     * Assigned only in checkConsent; reading it through the other members before that throws,
     * since it is lateinit.
     */
    private lateinit var mConsentInformation: ConsentInformation

    private var mCallbacks: Callbacks = sDummyCallbacks

    fun setListener(listener: Callbacks) {
        mCallbacks = listener
    }

    fun isPrivacyOptionsRequired(): Boolean {
        return (mConsentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
    }

    val canRequestAds: Boolean
        get() = mConsentInformation.canRequestAds()

    /**
     * Shows the privacy options form.
     *
     * @param onConsentFormDismissedListener is called when there was an error loading the form or when the form has
     * been dismissed.
     */
    fun showPrivacyOptionsForm(
            activity: Activity,
            onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) {
        UserMessagingPlatform.showPrivacyOptionsForm(
                activity,
                onConsentFormDismissedListener
        )
    }

    fun checkConsent(activity: Activity) {
        // Set tag for under age of consent. false means users are not under age of consent.
        val debugSettings = ConsentDebugSettings
                .Builder(activity)
                .addTestDeviceHashedId("5A525AE4349EFE099C6687B3E5AF2308")
                .addTestDeviceHashedId("8B0F4C41F7C19C69F3A95E6AE9761ABA")
                .build()
        // The debug settings register the listed test device hashes with this request.
        val params = ConsentRequestParameters
                .Builder()
                .setConsentDebugSettings(debugSettings)
                .setTagForUnderAgeOfConsent(false)
                .build()
        mConsentInformation = UserMessagingPlatform.getConsentInformation(activity)
        mConsentInformation.requestConsentInfoUpdate(
                activity,
                params,
                {
                    // Runs after a successful update; the form appears only when the SDK reports
                    // that one is required, and the dismiss listener also fires on load or show
                    // errors, with a null error on success.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                            ConsentForm.OnConsentFormDismissedListener { loadAndShowError: FormError? ->
                                if (LoggerConfig.ON) Log.w(
                                    TAG, String.format(
                                        "%s: %s",
                                        loadAndShowError?.errorCode,
                                        loadAndShowError?.message
                                    )
                                )
                                if (canRequestAds) {
                                    mCallbacks.onConsentUpdate(mConsentInformation)
                                }
                            })
                },
                { requestConsentError ->
                    // Consent gathering failed.
                    if (LoggerConfig.ON) Log.w(
                            TAG, String.format(
                            "%s: %s",
                            requestConsentError.errorCode,
                            requestConsentError.message
                    )
                    )
                })

        // Consent obtained in the previous session can be used to request ads while
        // new consent information is being checked.
        if (canRequestAds) {
            // This can fire before the update above finishes and again from the dismiss callback,
            // so a listener may receive onConsentUpdate twice.
            mCallbacks.onConsentUpdate(mConsentInformation)
        }
    }
}
