/*
 * Page view event, keyed by page_source as in EventElementClick.
 */
package com.elrinix.linkapi.api.analytics

class EventPageShow(pageName: String) : AnalyticsEvent("page_show") {

    init {
        bundle.putString("page_source", pageName)
    }

}
