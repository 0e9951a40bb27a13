/*
 * Wraps an event name and a mutable Bundle. sendEvent stamps the user id and the time, then logs
 * to the analytics provider, and bundleToJson serializes the bundle with Gson for reporting.
 */
package com.calrifen.sslog

import android.os.Bundle
import com.google.gson.Gson

open class AnalyticsEvent(var name: String) {
    var bundle = Bundle()
    fun sendEvent() {
        try {
            val userId = SSLogAnalytics.instance.provideUserId()
            if (userId.isNotEmpty()) bundle.putString("my_user_id", userId)
            bundle.putString("arise_timestamp", System.currentTimeMillis().toString())
            SSLogAnalytics.instance.provideAnalytics().logEvent(name, bundle)

        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    fun bundleToJson(): String {
        return try {
            val map = mutableMapOf<String, Any?>()
            for (key in bundle.keySet()) {
                map[key] = bundle.get(key)
            }
            // Returns an empty string on failure, so callers get a string rather than an
            // exception.
            Gson().toJson(map)
        } catch (e: Throwable) {
            e.printStackTrace()
            ""
        }
    }
}
