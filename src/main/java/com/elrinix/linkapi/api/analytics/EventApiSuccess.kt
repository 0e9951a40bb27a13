/*
 * API success event that records the interface name and the parameters, cut the same way as in
 * EventApiError.
 */
package com.elrinix.linkapi.api.analytics

class EventApiSuccess(
    api: String,
    parameters: String
) : AnalyticsEvent("api_success") {

    init {
        try {
            bundle.putString("api_interface", api)
            // parameters are cut to at most 100 characters
            if (parameters.length > 100) {
                // For a 150-character string, this keeps the first 100 characters and drops the
                // last 50.
                bundle.putString("api_parameters", parameters.substring(0, 100))
            } else {
                bundle.putString("api_parameters", parameters)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

}
