/*
 * Sends one analytics event to the repository as a type plus JSON payload, and a failure only
 * prints a stack trace instead of reaching the calling coroutine.
 */
package com.elrinix.linkapi.api.viewmodel

import com.elrinix.linkapi.api.analytics.AnalyticsEvent
import com.elrinix.linkapi.api.request.bean.UserDefault

class LogAdAnalyticsTask(
    private val viewModel: GoxApiUserViewModel,
    private val analyticsEvent: AnalyticsEvent
) {

    suspend fun run() {
        try {
                viewModel.repository.reportLogAnalytics(
                    UserDefault(type = analyticsEvent.name, data = analyticsEvent.bundleToJson()),
                )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
