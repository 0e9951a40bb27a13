package com.calrifen.sslog.model.ad

import com.calrifen.sslog.AnalyticsEvent

/**
 * Logs under the event name ad_value. The network argument goes in under the adNetwork key.
 */
class EventAdValue(
    value: Double,
    currency: String,
    network: String,
    precisionType: String? = null
) : AnalyticsEvent("ad_value") {
    init {
        // A failing put is only printed, and keys written before it stay in the bundle.
        kotlin.runCatching {
            bundle.putDouble("value", value)
            bundle.putString("currency", currency)
            // When precisionType is null, its key is left out entirely.
            precisionType?.let {
                bundle.putString("precisionType", it)
            }
            bundle.putString("adNetwork", network)
        }.onFailure {
            it.printStackTrace()
        }
    }
}
