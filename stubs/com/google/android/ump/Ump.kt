// Stand-in for Google's User Messaging Platform (com.google.android.ump), only the members the
// project calls. Consent answers NOT_REQUIRED, so ads may be requested, unless a test's own call
// to UserMessagingPlatform.requireConsent() makes it REQUIRED: then the consent form is "shown"
// and reports that it was dismissed without consent. Callbacks arrive on the main thread.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

interface ConsentInformation {
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    enum class PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    val consentStatus: Int
    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
    fun canRequestAds(): Boolean
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener,
        failure: OnConsentInfoUpdateFailureListener,
    )
}

object UserMessagingPlatform {
    private val main = Handler(Looper.getMainLooper())

    private object Info : ConsentInformation {
        @Volatile var required = false
        // The status is NOT_REQUIRED or REQUIRED from the first read, before any
        // requestConsentInfoUpdate, and never UNKNOWN or OBTAINED; UMP reports UNKNOWN until an
        // update has run and OBTAINED once consent is given.
        override val consentStatus: Int
            get() = if (required) ConsentInformation.ConsentStatus.REQUIRED else ConsentInformation.ConsentStatus.NOT_REQUIRED
        override val privacyOptionsRequirementStatus
            get() = if (required) ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
            else ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED
        override fun canRequestAds() = !required
        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            success: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            failure: ConsentInformation.OnConsentInfoUpdateFailureListener,
        ) {
            // The parameters are ignored and the failure listener is never called: every update
            // succeeds here.
            main.post { success.onConsentInfoUpdateSuccess() }
        }
    }

    /** Stand-in control (not a UMP member): a test's own call makes consent REQUIRED. */
    fun requireConsent(required: Boolean = true) { Info.required = required }

    fun getConsentInformation(context: Context): ConsentInformation = Info

    /** With consent required the form is shown and dismissed without consent; else nothing shows. */
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        main.post { listener.onConsentFormDismissed(null) }
    }

    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        main.post {
            listener.onConsentFormDismissed(
                if (Info.required) null else FormError(3, "Privacy options form is not required")
            )
        }
    }
}
