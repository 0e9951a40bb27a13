/*
 * Base class for analytics events. Each subclass fills bundle in its init block, so the data is in
 * place before sendEvent can run. sendEvent adds the user id and a timestamp, then passes name and
 * bundle to the logger singleton's analytics. bundleToJson turns the same bundle into JSON.
 */
package com.elrinix.linkapi.api.analytics

import android.os.Bundle

import com.google.gson.Gson

open class AnalyticsEvent(var name: String) {

    var bundle: Bundle = Bundle()

    fun sendEvent() {
        try {
            val userId = GoxApiAnalyticsLogger.getInstance().provideUserId()
            // An empty user id leaves my_user_id out of the bundle.
            if (userId.isNotEmpty()) {
                bundle.putString("my_user_id", userId)
            }
            // The timestamp is written into the shared bundle on each send, so sending again
            // replaces the earlier value.
            bundle.putString("arise_timestamp", System.currentTimeMillis().toString())
            GoxApiAnalyticsLogger.getInstance().provideAnalytics().logEvent(name, bundle)
        } catch (t: Throwable) {
            // Any failure, including a failed singleton lookup, is printed and swallowed, so the
            // event is dropped without notice.
            t.printStackTrace()
        }
    }

    fun bundleToJson(): String {
        try {
            val map = mutableMapOf<String, Any?>()
            for (key in bundle.keySet()) {
                map[key] = bundle[key]
            }
            return Gson().toJson(map)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // Callers get an empty string only when building the map or the JSON threw.
        return ""
    }

}
