/*
 * Shows a waiting screen while a VPN connection is being set up, then moves to the result screen
 * once the outcome is known. startUiView wires four sources that can end the page: connection
 * state events, diagnostic reports, service alerts and a 40 second page timeout. Each of them ends
 * in openResultPage. That method cancels every pending job and uses an atomic flag, so only the
 * first caller starts the result page and finishes this activity. Non-terminal disconnects get a
 * short grace period, and a failed diagnostic while still connecting is checked again through the
 * VPN exit IP.
 */
package com.elrinix.proxy.app.ui

import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiIpManager
import com.elrinix.linkapi.api.country.GoxApiWorld
import com.elrinix.linkapi.api.data.GoxApiIpInfoDto
import com.elrinix.linkbox.common.bean.GoxBoxAlert
import com.elrinix.linkbox.common.event.GoxBoxEventCenter
import com.elrinix.linkbox.common.event.data.GoxBoxNodeChangeEvent
import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason
import com.elrinix.linkbox.core.GoxBoxDiagnostics
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.elrinix.linkbox.core.GoxBoxVpnSdk.ConnectionState
import com.elrinix.proxy.app.App
import com.elrinix.proxy.app.R
import com.elrinix.proxy.app.databinding.ActivityConnectingBinding
import com.elrinix.proxy.app.ui.view.ConnectionStatusView
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * 功能：VPN 连接进行中的过渡页
 */
class ConnectingActivity : PageBar() {
    private lateinit var binding: ActivityConnectingBinding

    /**
     * Becomes true on the first CONNECTING or CONNECTED event. Until then,
     * handleDisconnectedWhileConnecting ignores DISCONNECTED events.
     */
    private var connectingStarted = false
    /**
     * One-way flag that openResultPage claims with compareAndSet. Other paths read it to skip work
     * once navigation has happened.
     */
    private val navigatedToResult = AtomicBoolean(false)
    private var ipConfirmJob: Job? = null
    /**
     * Holds the grace-period job started after a non-terminal disconnect. A later CONNECTING or
     * CONNECTED event cancels it.
     */
    private var pendingDisconnectJob: Job? = null
    private var connectTimeoutJob: Job? = null

    override fun bindUiView(): View {
        binding = ActivityConnectingBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun bindNativeContainerView(): FrameLayout? = null

    override fun startUiView() {
        ConnectResultActivity.markConnectSessionStarted()
        binding.connectView.state = ConnectionStatusView.State.CONNECTING
        bindCurrentNode()

        // Redraws the node name and flag whenever the selected node changes, on the main thread.
        GoxBoxEventCenter.subscribe(
            GoxBoxNodeChangeEvent::class.java,
            lifecycleScope,
            Dispatchers.Main.immediate
        ) {
            bindCurrentNode()
        }

        // The back button is hidden after one second. The back-press callback registered below
        // consumes presses in any case.
        lifecycleScope.launch {
            delay(1000)
            setBackVisible(false)
        }

        GoxBoxVpnSdk.observeConnectionEvents(this) { event ->
            when (event.state) {
                ConnectionState.CONNECTING,
                ConnectionState.CONNECTED -> {
                    connectingStarted = true
                    // The connection is in progress again, so a pending disconnect failure must
                    // not fire.
                    pendingDisconnectJob?.cancel()
                    pendingDisconnectJob = null
                }

                ConnectionState.DISCONNECTED -> {
                    handleDisconnectedWhileConnecting(event)
                }
            }
        }

        lifecycleScope.launch {
            // The last stored report is replayed only while the service is connecting or
            // connected. After that, each new report from the flow is handled as it arrives.
            if (isVpnStillConnecting()) {
                GoxBoxVpnSdk.lastDiagnosticReport()?.let { handleDiagnosticReport(it) }
            }

            GoxBoxVpnSdk.diagnostics.collect { report ->
                handleDiagnosticReport(report)
            }
        }

        lifecycleScope.launch {
            GoxBoxVpnSdk.alerts.collect { alert ->
                when (alert.type) {
                    // These four alert types fail the connection. A non-blank alert message is
                    // used as the reason; otherwise a localized fallback for the type is used.
                    GoxBoxAlert.EmptyConfiguration,
                    GoxBoxAlert.StartCommandServer,
                    GoxBoxAlert.CreateService,
                    GoxBoxAlert.StartService -> {
                        val reason = alert.message?.takeIf { it.isNotBlank() }
                            ?: connectAlertFallback(alert.type)
                        openResultPage(success = false, failReason = reason)
                    }

                    else -> Unit
                }
            }
        }

        // 连接页超时兜底：到时按诊断结果 / 出口 IP 跳结果页
        connectTimeoutJob = lifecycleScope.launch {
            delay(CONNECT_PAGE_TIMEOUT_MS)
            leaveConnectingPageByTimeout()
        }

        // This enabled callback does nothing, so back presses are consumed and the page stays open
        // until a result is chosen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Connecting page stays until connection result is known.
            }
        })
    }

    /**
     * Maps each startup alert type to its localized title. Any other type gets the generic
     * tips_back string.
     */
    private fun connectAlertFallback(type: GoxBoxAlert): String {
        return when (type) {
            GoxBoxAlert.EmptyConfiguration -> getString(com.elrinix.linkbox.R.string.service_error_empty_configuration)
            GoxBoxAlert.StartCommandServer -> getString(com.elrinix.linkbox.R.string.service_error_title_start_command_server)
            GoxBoxAlert.CreateService -> getString(com.elrinix.linkbox.R.string.service_error_title_create_service)
            GoxBoxAlert.StartService -> getString(com.elrinix.linkbox.R.string.service_error_title_start_service)
            else -> getString(R.string.tips_back)
        }
    }

    override fun onStart() {
        super.onStart()
        // isShowing is true while an instance is started. onDestroy clears it, but not during a
        // configuration change, because the recreated instance is still showing.
        isShowing = true
    }

    override fun onDestroy() {
        if (!isChangingConfigurations) {
            isShowing = false
        }
        super.onDestroy()
    }
    /**
     * 功能：连接中断开时，终态原因直接跳失败；否则等待宽限期，仍未恢复连接再跳失败。
     */
    private fun handleDisconnectedWhileConnecting(event: GoxBoxVpnSdk.ConnectionEvent) {
        // Skips disconnects seen before any connecting event. Also skips them when the SDK's
        // current status is already CONNECTING or CONNECTED again.
        if (!connectingStarted) return
        if (isVpnStillConnecting()) return

        val failReason = ConnectResultActivity.failReasonOf(this, event)
        // 终态断开（走结果页）
        val shouldFailImmediately = isTerminalDisconnect(event.reason)

        val pendingDisconnect = pendingDisconnectJob
        // Terminal reasons fail right away without a grace period.
        if (shouldFailImmediately) {
            pendingDisconnect?.cancel()
            openResultPage(success = false, failReason = failReason)
            return
        }

        // Restarts the grace timer. Example: a disconnect at t=0 followed by a CONNECTED event at
        // 1.0 s cancels the job. With no such event, at 1.5 s the status is checked again, and the
        // page fails unless it is connecting or connected.
        pendingDisconnect?.cancel()
        pendingDisconnectJob = lifecycleScope.launch {
            delay(DISCONNECT_FAIL_GRACE_MS)
            if (isVpnStillConnecting()) return@launch
            openResultPage(success = false, failReason = failReason)
        }
    }
    /**
     * 功能：处理诊断结果，决定成功 / 失败跳转
     */
    private fun handleDiagnosticReport(report: GoxBoxDiagnostics.Report) {
        // Ignores reports that arrive after navigation has already been claimed.
        if (navigatedToResult.get()) return

        if (report.ok) {
            openResultPage(success = true)
            return
        }

        // A failed report is not final while the service still reports connecting or connected.
        if (isVpnStillConnecting()) {
            // 诊断失败但服务仍在连接：拉 VPN 出口 IP 兜底一次
            confirmWithVpnIp(report)
            return
        }

        openResultPage(success = false, failReason = ConnectResultActivity.failReasonOf(this, report))
    }

    private fun isVpnStillConnecting(): Boolean {
        val status = GoxBoxVpnSdk.getCurrentConnectionStatus()
        return status == ConnectionState.CONNECTING || status == ConnectionState.CONNECTED
    }

    /**
     * 功能：断开状态里哪些需直接失败，无需等待
     */
    private fun isTerminalDisconnect(reason: GoxBoxVpnDisconnectReason?): Boolean {
        // Only these three reasons count as terminal. A null reason is not terminal.
        return reason == GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED ||
                reason == GoxBoxVpnDisconnectReason.TRAFFIC_LIMIT_REACHED ||
                reason == GoxBoxVpnDisconnectReason.USER_REQUESTED
    }
    /**
     * 功能：诊断失败但仍在连接时，通过 VPN 出口 IP 再校验一次
     */
    private fun confirmWithVpnIp(report: GoxBoxDiagnostics.Report) {
        // Only one exit-IP check runs at a time, so a newer failed report replaces the previous
        // check.
        ipConfirmJob?.cancel()
        ipConfirmJob = lifecycleScope.launch {
            // 有出口IP马上算成功
            val info = awaitVpnInfo(IP_CONFIRM_TIMEOUT_MS)
            if (navigatedToResult.get()) return@launch

            // Success needs both a live connecting or connected status and a VPN exit IP in the
            // fetched info. On failure, the reason comes from the failed report.
            val success = isVpnStillConnecting() && GoxApiIpManager.hasVpnExitIp(info)
            openResultPage(
                success = success,
                failReason = if (success) null else ConnectResultActivity.failReasonOf(this@ConnectingActivity, report)
            )
        }
    }

    /**
     * Turns the callback-based getVpnInfo into a suspend call. It returns null if no callback
     * arrives within timeoutMs. The isActive check stops a resume after the timeout has cancelled
     * the continuation.
     */
    private suspend fun awaitVpnInfo(timeoutMs: Long): GoxApiIpInfoDto? = withTimeoutOrNull(timeoutMs) {
        suspendCancellableCoroutine { cont ->
            GoxApiIpManager.getInstance().getVpnInfo { info ->
                if (cont.isActive) cont.resume(info)
            }
        }
    }

    // 连接页超时：按诊断结果与出口 IP 决定跳转
    private fun leaveConnectingPageByTimeout() {
        if (navigatedToResult.get()) return

        val report = GoxBoxVpnSdk.lastDiagnosticReport()
        // A missing report counts as not ok.
        val diagnosticOk = report?.ok == true
        val vpnStillConnecting = isVpnStillConnecting()
        // Uses the exit-IP info already cached in GoxApiIpManager, without making a new request.
        val hasVpnIp = GoxApiIpManager.hasVpnExitIp(GoxApiIpManager.ipVpnInfo)

        // Example: status CONNECTED, failed report, cached exit IP present; this counts as
        // success. With status DISCONNECTED it always fails, whatever the report says.
        if (vpnStillConnecting && (diagnosticOk || hasVpnIp)) {
            openResultPage(success = true)
            return
        }

        // A failed report gives the specific reason. No report, or an ok report while
        // disconnected, gives the generic tips_back text.
        val reason = when {
            report != null && !report.ok -> ConnectResultActivity.failReasonOf(this, report)
            else -> getString(R.string.tips_back)
        }
        openResultPage(success = false, failReason = reason)
    }

    /**
     * 功能：跳结果页
     */
    fun openResultPage(
        success: Boolean,
        failReason: String? = null,
    ) {
        // Jobs are cancelled before the flag check, so even a duplicate call stops the timers.
        pendingDisconnectJob?.cancel()
        pendingDisconnectJob = null
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        ipConfirmJob?.cancel()
        ipConfirmJob = null
        // Only the first successful compareAndSet starts the result page and finishes the
        // activity. Later calls return here.
        if (!navigatedToResult.compareAndSet(false, true)) return
        ConnectResultActivity.start(this, success, failReason)
        finish()
    }

    companion object {
        /**
         * Timeouts in milliseconds: 8 s for the exit-IP check, 40 s for the whole page, and a 1.5
         * s disconnect grace period.
         */
        private const val IP_CONFIRM_TIMEOUT_MS = 8_000L
        private const val CONNECT_PAGE_TIMEOUT_MS = 40_000L
        private const val DISCONNECT_FAIL_GRACE_MS = 1_500L

        /**
         * Volatile, so reads from other threads see the latest value.
         */
        @Volatile
        var isShowing: Boolean = false
            private set

    }

    private fun bindCurrentNode() {
        runCatching {
            val node = GoxApiCoreApp.localNode
            // With no local node, or when App.bLocationSelected is false, the page shows the
            // launcher icon and the automatic-server label.
            if (node == null || !App.bLocationSelected) {
                binding.ivNode.setImageResource(R.mipmap.ic_launcher_round)
                binding.tvCurrentNode.text = getString(R.string.server_auto)
            } else {
                binding.tvCurrentNode.text = node.getDisplayName(this)
                binding.ivNode.setImageResource(GoxApiWorld.getFlagOf(node.parentName))
            }
        }.onFailure { it.printStackTrace() }
    }
    override fun startUiEvent() {
        runCatching {
            // Any exception from handlePrepareResult is printed and not rethrown.
            GoxBoxVpnSdk.handlePrepareResult(true)
        }.onFailure { it.printStackTrace() }
    }

}
