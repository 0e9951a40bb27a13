/*
 * API error event that records the interface name, the error message and the request parameters.
 */
package com.elrinix.linkapi.api.analytics

class EventApiError(
    api: String,
    msg: String,
    parameters: String
) : AnalyticsEvent("api_error") {

    init {
        try {
            bundle.putString("api_interface", api)
            bundle.putString("error_msg", msg)
            // parameters are cut to at most 100 characters
            if (parameters.length > 100) {
                // For a 250-character string, substring(0, 100) keeps indices 0 to 99.
                bundle.putString("api_parameters", parameters.substring(0, 100))
            } else {
                // A string of exactly 100 characters falls through to here and is stored as it is.
                bundle.putString("api_parameters", parameters)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

}
