/*
 * Click event that records the page name and the name of the clicked element.
 */
package com.elrinix.linkapi.api.analytics

class EventElementClick(pageName: String, elementName: String) : AnalyticsEvent("element_click") {
    init {
        bundle.putString("page_source", pageName)
        bundle.putString("user_click", elementName)
    }
}
