/*
 * Wraps the Google User Messaging Platform consent API in a process-wide singleton and reports
 * each consent outcome to SSLogApi. gatherConsent first refreshes consent info. On success it
 * loads the form and shows it if required, then classifies the result by comparing canRequestAds
 * before and after. On failure it logs an ERROR result. Both paths end by calling the caller's
 * listener with the FormError, or with null.
 */
package com.elrinix.linkapi.ads

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.model.ad.ConsentFormResult
import com.calrifen.sslog.model.ad.ConsentStatus
import com.calrifen.sslog.model.ad.PrivacyRegion
import kotlin.jvm.JvmStatic

class GoxApiUmp private constructor(context: Context) {
    private val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)

    companion object {
        @Volatile
        private var instance: GoxApiUmp? = null

        @JvmStatic
        fun getInstance(context: Context): GoxApiUmp {
            // Double-checked locking: the volatile field is read without a lock first, and a null
            // result enters the synchronized block, which checks again so two racing threads
            // create only one instance.
            return instance ?: synchronized(this) {
                // The application context is kept, so the singleton does not hold the calling
                // Activity; contexts passed on later calls are ignored.
                instance ?: GoxApiUmp(context.applicationContext).also { instance = it }
            }
        }
    }

    fun gatherConsent(activity: Activity, onConsentGatheringCompleteListener: OnConsentGatheringCompleteListener) {
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(
            activity, params,
            { loadAndShowConsentFormIfRequired(activity, onConsentGatheringCompleteListener) },
            { error ->
                SSLogApi.ad.trackConsentResult(mapConsentStatus(), mapPrivacyRegion(), canRequestAds, false, ConsentFormResult.ERROR)
                onConsentGatheringCompleteListener.consentGatheringComplete(error)
            }
        )
    }

    private fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentGatheringCompleteListener) {
        // Read before the form appears, because answering the form can change canRequestAds.
        val wasBlocked = !canRequestAds
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { e ->
            val result = when {
                e != null -> ConsentFormResult.ERROR
                wasBlocked && canRequestAds -> ConsentFormResult.ACCEPTED
                wasBlocked -> ConsentFormResult.DISMISSED
                else -> ConsentFormResult.NOT_SHOWN
            }

            SSLogApi.ad.trackConsentResult(mapConsentStatus(), mapPrivacyRegion(), canRequestAds, wasBlocked, result)
            listener.consentGatheringComplete(e)
        }
    }

    fun showPrivacyOptionsForm(activity: Activity, onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener)
    }

    /**
     * Maps the UMP status to the logging library's enum; any value not matched, including UMP's
     * UNKNOWN, becomes UNKNOWN.
     */
    fun mapConsentStatus(): ConsentStatus = when (consentInformation.consentStatus) {
        ConsentInformation.ConsentStatus.REQUIRED -> ConsentStatus.REQUIRED
        ConsentInformation.ConsentStatus.NOT_REQUIRED -> ConsentStatus.NOT_REQUIRED
        ConsentInformation.ConsentStatus.OBTAINED -> ConsentStatus.OBTAINED
        else -> ConsentStatus.UNKNOWN
    }

    /**
     * A REQUIRED privacy-options status is logged as EEA and NOT_REQUIRED as OTHER; anything else
     * becomes UNKNOWN.
     */
    fun mapPrivacyRegion(): PrivacyRegion = when (consentInformation.privacyOptionsRequirementStatus) {
        ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED -> PrivacyRegion.EEA
        ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED -> PrivacyRegion.OTHER
        else -> PrivacyRegion.UNKNOWN
    }

    /**
     * Read live from ConsentInformation on each access rather than cached, so it reflects the
     * latest form result.
     */
    val canRequestAds: Boolean
        get() = consentInformation.canRequestAds()

    val isPrivacyOptionsRequired: Boolean
        get() = consentInformation.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    fun interface OnConsentGatheringCompleteListener {
        fun consentGatheringComplete(error: FormError?)
    }
}
