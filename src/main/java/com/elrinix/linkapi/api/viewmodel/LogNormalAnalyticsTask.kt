/*
 * Reports one analytics event through the repository, built the same way as the ad task but
 * without error handling, so failures propagate to the caller.
 */
package com.elrinix.linkapi.api.viewmodel

import com.elrinix.linkapi.api.analytics.AnalyticsEvent
import com.elrinix.linkapi.api.request.bean.UserDefault

class LogNormalAnalyticsTask (
    private val viewModel: GoxApiUserViewModel,
    private val analyticsEvent: AnalyticsEvent
) {
    suspend fun run() {
        viewModel.repository.reportLogAnalytics(
            UserDefault(type = analyticsEvent.name, data = analyticsEvent.bundleToJson()),
        )
    }
}
