/*
 * Ad information event whose bundle is built from an AdLogData. Any error during that step is
 * printed and then ignored.
 */
package com.elrinix.linkapi.api.analytics

import com.elrinix.linkapi.api.data.putDataClassFlatten

class EventAdInformation(
    log: AdLogData
) : AnalyticsEvent("ad_information") {

    init {
        try {
            bundle.putDataClassFlatten(log)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

}
