package com.elrinix.linkapi.api

import com.calrifen.sslog.SSLogRuntime
import com.elrinix.linkapi.api.request.GoxApiClient
import com.elrinix.linkapi.api.request.GoxApiRepository
import com.elrinix.linkapi.api.request.NetworkResult
import com.elrinix.linkapi.api.request.bean.GoxApiReportMetadata
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ApiTestApp::class)
class GoxApiTelemetryTest {
    private val backend = StandIns.backend

    @Test
    fun queuedTelemetryReachesBatchReportInBatchesOnceUserExists() = runBlocking {
        GoxApiClient.applyPrimaryBaseUrl(backend.url)
        GoxApiCoreApp.userInfo = null
        val sent = backend.batchReports.size
        repeat(25) { SSLogRuntime.reporter!!.report("jk_test_event", """{"n":$it}""") }
        GoxApiRepository.tryFlushPendingAnalytics()
        assertEquals(sent, backend.batchReports.size)
        assertTrue(GoxApiRepository.pendingAnalyticsQueueSize()!! >= 25)

        val login = GoxApiRepository().login("telemetry-aid", GoxApiReportMetadata(true))
        GoxApiCoreApp.userInfo = (login as NetworkResult.Success).data
        GoxApiRepository.scheduleFlush()
        waitUntil(15_000) { runBlocking { GoxApiRepository.pendingAnalyticsQueueSize() } == 0 }
        val batches = backend.batchReports.drop(sent).mapNotNull { it.getAsJsonArray("user_default") }
        assertTrue(batches.all { it.size() in 1..20 })
        assertEquals(25, batches.sumOf { batch -> batch.count { it.asJsonObject["type"].asString == "jk_test_event" } })
    }
}
