/*
 * Stand-in for Google's User Messaging Platform consent SDK (not served): a consent service, so not
 * rebuilt. Only the members this app calls. With no consent service at hand, consent is never
 * required, no form is shown, and privacy options are not required.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentDebugSettings private constructor() {
    class Builder(context: Context) {
        fun addTestDeviceHashedId(hashedId: String): Builder = this
        fun build() = ConsentDebugSettings()
    }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setConsentDebugSettings(settings: ConsentDebugSettings): Builder = this
        fun setTagForUnderAgeOfConsent(underAge: Boolean): Builder = this
        fun build() = ConsentRequestParameters()
    }
}

interface ConsentInformation {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    )

    fun canRequestAds(): Boolean

    fun getPrivacyOptionsRequirementStatus(): PrivacyOptionsRequirementStatus
}

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

object UserMessagingPlatform {
    private val sConsentInformation = object : ConsentInformation {
        // This calls onSuccess before returning and ignores the parameters, while the real SDK
        // answers later, after asking its consent service.
        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener
        ) = onSuccess.onConsentInfoUpdateSuccess()

        // This is always true here, while the real SDK gives true only once the consent status
        // allows ads.
        override fun canRequestAds() = true

        override fun getPrivacyOptionsRequirementStatus() =
            ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED
    }

    fun getConsentInformation(context: Context): ConsentInformation = sConsentInformation

    /** No consent form is required, so the listener is told at once that none was shown. */
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)

    /**
     * No form is shown and a dismissal with no error is reported at once, while the real SDK first
     * displays the privacy options form.
     */
    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)
}
