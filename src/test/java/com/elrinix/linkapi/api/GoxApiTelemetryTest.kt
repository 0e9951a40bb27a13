package com.elrinix.linkapi.api

import com.calrifen.sslog.SSLogRuntime
import com.elrinix.linkapi.api.analytics.AnalyticsEvent
import com.elrinix.linkapi.api.analytics.GoxApiVpnTelemetry
import com.elrinix.linkapi.api.analytics.VpnConnectStatus
import com.elrinix.linkapi.api.analytics.VpnLogData
import com.elrinix.linkapi.api.analytics.VpnType
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.request.GoxApiClient
import com.elrinix.linkapi.api.request.GoxApiRepository
import com.elrinix.linkapi.api.request.NetworkResult
import com.elrinix.linkapi.api.request.bean.GoxApiReportMetadata
import com.elrinix.linkapi.api.viewmodel.GoxApiUserViewModel
import com.elrinix.linkapi.api.viewmodel.ReportLogToServerTask
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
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

    @Test
    fun connectAndFailureReportsNameTheCurrentNode() = runBlocking {
        GoxApiClient.applyPrimaryBaseUrl(backend.url)
        val login = GoxApiRepository().login("node-report-aid", GoxApiReportMetadata(true))
        GoxApiCoreApp.userInfo = (login as NetworkResult.Success).data
        val viewModel = GoxApiUserViewModel()
        viewModel.rememberVpnNode(GoxApiNode(7, "DE-01", "vless", "127.0.0.1", 20007, "vless://id@127.0.0.1:20007"))
        val sent = backend.batchReports.size
        for ((status, error) in listOf(VpnConnectStatus.SUC to "", VpnConnectStatus.FAIL to "timeout")) {
            val snapshot = VpnLogData().apply { vpnType = VpnType.CONNECT.code; vpnStatus = status.code; vpnErrorMsg = error }
            ReportLogToServerTask(snapshot, viewModel, AnalyticsEvent("jk_vpn_test")).run()
        }
        fun reports() = backend.batchReports.drop(sent).flatMap { it.getAsJsonArray("reports").map { r -> r.asJsonObject } }
        waitUntil(15_000) { reports().size >= 2 }
        assertEquals(listOf("7 success", "7 failed"), reports().map { "${it["node_id"].asInt} ${it["status"].asString}" })
    }

    @Test
    fun shadowsocksNodeIsReportedAsSs() {
        Firebase.analytics.events.clear()
        GoxApiVpnTelemetry.onConnecting(GoxApiNode(8, "SS-01", "shadowsocks", "127.0.0.1", 20008, "ss://key@127.0.0.1:20008"))
        val start = Firebase.analytics.events.last { (name, _) -> name == "jk_vpn_connection_start" }
        assertEquals("ss", start.second.getString("protocol"))
    }
}
