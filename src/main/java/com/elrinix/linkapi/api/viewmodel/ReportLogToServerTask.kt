/*
 * Turns a snapshot of a VPN log entry into an optional per-node report and sends it, with the
 * analytics event, to the repository on the IO dispatcher. The snapshot's type and status codes
 * pick the case, the view model's current node supplies id and delay, and any error is printed
 * rather than thrown.
 */
package com.elrinix.linkapi.api.viewmodel

import com.elrinix.linkapi.api.analytics.AnalyticsEvent
import com.elrinix.linkapi.api.analytics.VpnConnectStatus
import com.elrinix.linkapi.api.analytics.VpnLogData
import com.elrinix.linkapi.api.analytics.VpnType
import com.elrinix.linkapi.api.request.bean.GoxApiNodeReport
import com.elrinix.linkapi.api.request.bean.UserDefault
import com.elrinix.linkbox.common.GoxBoxSpeedTest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReportLogToServerTask(
    private val snapshot: VpnLogData,
    private val viewModel: GoxApiUserViewModel,
    private val analyticsEvent: AnalyticsEvent
) {
    suspend fun run() {
        // 确保使用 IO 线程进行数据解构和网络请求
        withContext(Dispatchers.IO) {
            try {
                // Stays null when there is no current node, or when a snapshot that is not a
                // successful connect or reconnect has no error message; the event is still sent.
                var nodeReport: GoxApiNodeReport? = null
                // The first branch needs a connect or reconnect type and a success status; a
                // connect with any other status falls to the error branch.
                when {
                    // 3. 成功逻辑：连接成功或重连成功
                    (snapshot.vpnType == VpnType.CONNECT.code || snapshot.vpnType == VpnType.RECONNECT.code) &&
                            snapshot.vpnStatus == VpnConnectStatus.SUC.code -> {
                        // 获取当前节点信息，若为空则不附带节点报告
                        val currentNode = viewModel.currentVpnNode
                        if (currentNode != null) {
                            // Success is always sent as rate 100, stage post_connect_probe and an
                            // empty error code.
                            val latencyMs = currentNode.delay
                            // 成功统计
                            nodeReport = GoxApiNodeReport(
                                node_id = currentNode.id,
                                delay = latencyMs,
                                success_rate = 100
                            ).apply{
                                probe_stage = "post_connect_probe"
                                status = "success"
                                error_code = ""
                            }
                        }
                    }
                    // 4. 其余情况：仅在存在错误信息时上报节点
                    else -> {
                        val errorMsg = snapshot.vpnErrorMsg
                        if (!errorMsg.isNullOrEmpty()) {
                            // 获取当前节点以便确定延迟和问题阶段
                            val currentNode = viewModel.currentVpnNode
                            if (currentNode != null) {
                                val latencyMs = currentNode.delay
                                nodeReport = GoxApiNodeReport(
                                    node_id = currentNode.id,
                                    delay = latencyMs,
                                    success_rate = 0
                                ).apply {
                                    // User and traffic disconnects are reported as successes
                                    // despite the message; other types fail, with stage
                                    // node_connect when the delay is at or above the speed test
                                    // timeout, e.g. a delay equal to it, and post_connect_probe
                                    // below it.
                                    if (snapshot.vpnType != VpnType.USER_DISCONNECT.code &&
                                        snapshot.vpnType != VpnType.TRAFFIC_DISCONNECT.code) {
                                        // 失败统计
                                        // 根据延迟判断是连接阶段失败还是运行阶段失败
                                        probe_stage = if (latencyMs >= GoxBoxSpeedTest.DELAY_TIME_OUT) {
                                            "node_connect"
                                        } else {
                                            "post_connect_probe"
                                        }
                                        status = "failed"
                                        error_code = errorMsg
                                    } else {
                                        // 5. 用户主动断开或主动切换节点断开
                                        success_rate = 100
                                        // probe_stage and error_code are not set here, so they
                                        // keep the values the report starts with.
                                        status = "success"
                                    }
                                }
                            }
                        }
                    }
                }

                // 7. 发起网络请求
                viewModel.repository.reportLogAnalytics(
                    UserDefault(type = analyticsEvent.name, data = analyticsEvent.bundleToJson()),
                    nodeReport
                )

            } catch (e: Throwable) {
                // The caller never sees a failed build or request; only a stack trace is printed.
                e.printStackTrace()
            }
        }
    }

}
