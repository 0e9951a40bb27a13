/*
 * Holds the app-wide VPN engine singleton, which keeps the Application and sets up the libbox
 * runtime. It binds to the VPN service through GoxBoxServiceConnection and stores the raw engine
 * config text that the proxy node is parsed from. Status changes and alerts from the service
 * connection are passed to a registered lambda and then posted to GoxBoxEventCenter. Along the way
 * it tracks why the VPN stopped, using a pending reason and a last reason. Traffic usage, traffic
 * limit and connectivity reports are passed to optional callbacks on the Main dispatcher. It also
 * declares the data types for traffic limit policy and usage.
 */
package com.elrinix.linkbox.core

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.PowerManager

import androidx.core.content.ContextCompat

import com.elrinix.linkbox.common.bean.GoxBoxAlert
import com.elrinix.linkbox.common.bean.GoxBoxStatus
import com.elrinix.linkbox.common.event.GoxBoxEventCenter
import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason
import com.elrinix.linkbox.common.event.data.GoxBoxVpnMessageEvent
import com.elrinix.linkbox.common.event.data.GoxBoxVpnStateEvent
import com.elrinix.linkbox.core.database.GoxBoxSettings
import com.elrinix.linkbox.core.services.GoxBoxBaseService
import com.elrinix.linkbox.core.services.GoxBoxService
import com.elrinix.linkbox.core.vparam.GoxBoxServiceConnection

import go.Seq

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StatusMessage

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements GoxBoxServiceConnection.Callback so the connection created in bindVpnEngineConfig
 * reports service status and alerts back to this single instance.
 */
class GoxBoxVpnEngine private constructor() : GoxBoxServiceConnection.Callback {

    interface VpnUpdateStatusCallback {
        fun onUpdate(status: StatusMessage)
    }

    /**
     * Like the limit and connectivity callbacks, this is invoked on the Main dispatcher by the
     * notify methods below, and any exception it throws is swallowed.
     */
    interface VpnTrafficCallback {
        fun onVpnTrafficUsage(usage: VpnTrafficUsage)
    }

    interface VpnTrafficLimitCallback {
        fun onVpnTrafficLimit(event: TrafficLimitEvent)
    }

    interface VpnConnectivityReportCallback {
        fun onVpnConnectivityReport(report: GoxBoxDiagnostics.Report)
    }

    private var connection: GoxBoxServiceConnection? = null
    private var vpnUpdateStatusCallback: VpnUpdateStatusCallback? = null
    private var vpnTrafficCallback: VpnTrafficCallback? = null
    private var vpnTrafficLimitCallback: VpnTrafficLimitCallback? = null
    private var vpnConnectivityReportCallback: VpnConnectivityReportCallback? = null
    private var vpnStateCallback: ((GoxBoxVpnStateEvent) -> Unit)? = null
    private var vpnAlertCallback: ((GoxBoxAlert, String?) -> Unit)? = null

    @Volatile
    private var pendingDisconnectReason: GoxBoxVpnDisconnectReason? = null

    /**
     * Keeps the reason of the latest stop after the pending one is consumed, so a later Stopped
     * with no new reason reports the same one; cleared on Started.
     */
    @Volatile
    private var lastDisconnectReason: GoxBoxVpnDisconnectReason? = null

    /**
     * Updated on every notifyTrafficObservers call, even when no traffic callback is registered.
     */
    @Volatile
    private var lastVpnTrafficUsage: VpnTrafficUsage? = null

    @Volatile
    private var trafficLimitConfig: TrafficLimitConfig = TrafficLimitConfig.Disabled

    companion object {

        const val TAG = "GoxBoxVpnEngine"

        @JvmStatic
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GoxBoxVpnEngine()
        }

        /**
         * Reading application before attachApplication or start has assigned it throws
         * UninitializedPropertyAccessException, and so does every lazy manager below on first
         * access.
         */
        lateinit var application: Application

        lateinit var targetClass: Class<*>

        /**
         * Overwritten by onServiceStatusChanged before listeners are told.
         */
        var vpnStatus = GoxBoxStatus.Stopped

        /**
         * Each lazy manager uses !!, so a system service that returns null throws on first access.
         */
        val notification: NotificationManager by lazy {
            ContextCompat.getSystemService(application, NotificationManager::class.java)!!
        }
        val packageManager: PackageManager by lazy {
            application.packageManager
        }

        val powerManager: PowerManager by lazy {
            ContextCompat.getSystemService(application, PowerManager::class.java)!!
        }

        val notificationManager: NotificationManager by lazy {
            ContextCompat.getSystemService(application, NotificationManager::class.java)!!
        }

        val connectivity: ConnectivityManager by lazy {
            ContextCompat.getSystemService(application, ConnectivityManager::class.java)!!
        }
        val wifiManager: WifiManager by lazy {
            ContextCompat.getSystemService(application, WifiManager::class.java)!!
        }

        @JvmStatic
        fun provideApplicationName(): String {
            return try {
                val ctx = application.applicationContext
                val resId = ctx.resources.getIdentifier(
                    "app_name", "string", ctx.packageName
                )
                return if (resId != 0) {
                    ctx.resources.getString(resId)
                } else {
                    ""
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                ""
            }
        }
    }

    fun attachApplication(app: Application) {
        application = app
    }

    /**
     * 启动引擎
     *
     * 用于初始化底层 sing-box Box 引擎，进行必要的目录检查与环境配置。
     *
     * @param app Application 实例（用于 Seq 会话上下文）
     * @param notifyClass 通知所对应的类
     */
    internal fun start(
        app: Application,
        notifyClass: Class<*>
    ) {
        try {
            application = app
            targetClass = notifyClass
            Seq.setContext(application)
            // Converts the language tag to an underscore form, for example "zh-CN" becomes
            // "zh_CN".
            val locale = Locale.getDefault().toLanguageTag().replace("-", "_")
            Libbox.setLocale(locale)
            // Setup runs on the IO dispatcher, so start returns before Libbox.setup has finished.
            GlobalScope.launch(Dispatchers.IO) {
                initializeSdk()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun initializeSdk() {
        try {
            val baseDir = application.filesDir
            baseDir.mkdirs()
            // If external storage gives no files dir, setup is skipped entirely and Libbox is left
            // unconfigured.
            val workingDir = application.getExternalFilesDir(null) ?: return
            workingDir.mkdirs()
            val tempDir = application.cacheDir
            tempDir.mkdirs()

            val options = SetupOptions()
            options.basePath = baseDir.path
            options.workingPath = workingDir.path
            options.tempPath = tempDir.path

            Libbox.setup(options)
            // The library's stderr is redirected to stderr.log inside the working directory.
            Libbox.redirectStderr(File(workingDir, "stderr.log").path)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun bindVpnEngineConfig(context: Context, engineConfig: String) {
        try {
            // The service connection is created and bound only once; later calls only replace the
            // stored config.
            if (connection == null) {
                val serviceConnection = GoxBoxServiceConnection(
                    context.applicationContext, this
                )
                connection = serviceConnection
                serviceConnection.connectService()
            }
            storeVpnEngineConfig(engineConfig)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing if bindVpnEngineConfig has never created a connection or destroy has cleared
     * it.
     */
    fun reconnectService() {
        connection?.reconnectService()
    }

    /**
     * 设置流量使用情况回调。
     */
    fun setTrafficUsageCallback(callback: VpnTrafficCallback?) {
        vpnTrafficCallback = callback
    }

    /**
     * 设置流量限制事件回调。
     */
    fun setTrafficLimitEventCallback(callback: VpnTrafficLimitCallback?) {
        vpnTrafficLimitCallback = callback
    }

    fun setConnectivityReportCallback(callback: VpnConnectivityReportCallback?) {
        vpnConnectivityReportCallback = callback
    }

    /**
     * 获取最近一次有效的流量统计快照。
     *
     * 返回值为 null 表示尚未收到任何流量统计。
     */
    fun getLastTrafficUsageSnapshot(): VpnTrafficUsage? {
        return lastVpnTrafficUsage
    }

    /**
     * 设置流量策略。
     * - [TrafficLimitConfig.Disabled]：关闭限制策略
     * - [TrafficLimitConfig.Enabled]：启用限制策略并按配置生效
     */
    fun setTrafficPolicyConfig(config: TrafficLimitConfig) {
        trafficLimitConfig = config
    }

    /**
     * 获取当前生效的流量限制配置。
     */
    internal fun getTrafficPolicyConfig(): TrafficLimitConfig {
        return trafficLimitConfig
    }

    fun stop(reason: GoxBoxVpnDisconnectReason = GoxBoxVpnDisconnectReason.UNKNOWN) {

        // Recorded before the service is stopped so that the resulting Stopped status can report
        // this reason.
        pendingDisconnectReason = reason

        GoxBoxBaseService.stop()
    }

    fun setStatusUpdateCallback(callback: VpnUpdateStatusCallback?) {
        vpnUpdateStatusCallback = callback
    }

    fun setVpnStateEventCallback(callback: ((GoxBoxVpnStateEvent) -> Unit)?) {
        vpnStateCallback = callback
    }

    fun setVpnAlertEventCallback(callback: ((GoxBoxAlert, String?) -> Unit)?) {
        vpnAlertCallback = callback
    }

    /**
     * 启动 VPN 服务
     */
    fun startVpnServiceEngine() {
        try {
            GoxBoxBaseService.suppressStickyRestart = false
            val intent = Intent(application, GoxBoxSettings.serviceClass())
            // The service class comes from GoxBoxSettings; startForegroundService requires the
            // started service to call startForeground soon after, or Android stops it.
            ContextCompat.startForegroundService(application, intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the intent on the IO dispatcher; being suspend, it must be called from a coroutine.
     */
    internal suspend fun startIntent(): Intent = withContext(Dispatchers.IO) {
        Intent(application, GoxBoxService::class.java)
    }

    /**
     * 获取当前配置内容。
     */
    fun provideVpnEngineConfig(): String {
        return calrifenConfig
    }

    internal fun storeVpnEngineConfig(txt: String) {
        try {
            calrifenConfig = txt
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun provideVpnProxyNode(): ProxyNode? {
        val raw = provideVpnEngineConfig().trim()
        if (raw.isBlank()) return null
        return try {
            when {
                raw.startsWith("socks5://", ignoreCase = true) || raw.startsWith("socks://", ignoreCase = true) -> {
                    GoxBoxConfigGenerator.parseSocksProxyNode(raw)
                }
                else -> GoxBoxConfigGenerator.parseUriAsProxyNode(raw)
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Raw config text written by both storeVpnEngineConfig and bindVpnBoxConfig; it starts empty,
     * so provideVpnProxyNode returns null until one of them runs.
     */
    private var calrifenConfig = ""

    fun bindVpnBoxConfig(data: String) {
        calrifenConfig = data
    }

    /**
     * Stops with UNKNOWN, unbinds and clears the connection, so a later bindVpnEngineConfig
     * creates a fresh one.
     */
    fun destroy() {
        try {
            stop()
            connection?.disconnectService()
            connection = null
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onServiceStatusChanged(status: GoxBoxStatus) {
        try {
            vpnStatus = status
            // Trace: stop(r) sets pending to r, then Stopped reports r, clears pending and keeps r
            // as last; a second Stopped with nothing pending reports r again; with neither reason
            // set, UNKNOWN is reported. Started clears both and reports null, and any other status
            // passes pending through without consuming it.
            val disconnectReason = when (status) {
                GoxBoxStatus.Stopped -> {
                    val reason = pendingDisconnectReason ?: lastDisconnectReason
                    pendingDisconnectReason = null
                    lastDisconnectReason = reason
                    reason ?: GoxBoxVpnDisconnectReason.UNKNOWN
                }
                GoxBoxStatus.Started -> {
                    pendingDisconnectReason = null
                    lastDisconnectReason = null
                    null
                }
                else -> pendingDisconnectReason
            }
            val event = GoxBoxVpnStateEvent(
                status = status,
                disconnectReason = disconnectReason
            )
            // The lambda runs before the event-center post, so if the lambda throws, the catch
            // below skips the post.
            vpnStateCallback?.invoke(event)
            GoxBoxEventCenter.post(event)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Setting both fields keeps the reason available even after a Stopped status consumes the
     * pending one.
     */
    internal fun markVpnDisconnectReason(reason: GoxBoxVpnDisconnectReason) {
        pendingDisconnectReason = reason
        lastDisconnectReason = reason
    }

    /**
     * A non-UNKNOWN fallback always wins; otherwise pending, then last, then UNKNOWN, and neither
     * field is cleared here.
     */
    internal fun resolveVpnDisconnectReason(fallback: GoxBoxVpnDisconnectReason = GoxBoxVpnDisconnectReason.UNKNOWN): GoxBoxVpnDisconnectReason {
        return when {
            fallback != GoxBoxVpnDisconnectReason.UNKNOWN -> fallback
            else -> pendingDisconnectReason ?: lastDisconnectReason ?: GoxBoxVpnDisconnectReason.UNKNOWN
        }
    }

    override fun onServiceAlert(type: GoxBoxAlert, message: String?) {
        try {
            vpnAlertCallback?.invoke(type, message)
            GoxBoxEventCenter.post(GoxBoxVpnMessageEvent(type, message))
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    internal fun notifyVpnStatusUpdate(status: StatusMessage) {
        // Unlike the traffic notifications, this calls the callback directly on the caller's
        // thread.
        vpnUpdateStatusCallback?.onUpdate(status)
    }

    internal fun notifyTrafficObservers(usage: VpnTrafficUsage) {
        lastVpnTrafficUsage = usage
        // The callback is copied to a local, so replacing it after this point does not affect the
        // already launched dispatch.
        val trafficCallback = vpnTrafficCallback
        if (trafficCallback != null) {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    trafficCallback.onVpnTrafficUsage(usage)
                } catch (_: Exception) {
                    // Ignore user callback errors
                }
            }
        }
    }

    internal fun notifyTrafficLimitReached(event: TrafficLimitEvent) {
        // With no callback registered, the event is dropped and not stored anywhere.
        val limitCallback = vpnTrafficLimitCallback ?: return
        GlobalScope.launch(Dispatchers.Main) {
            try {
                limitCallback.onVpnTrafficLimit(event)
            } catch (_: Exception) {
                // Ignore user callback errors
            }
        }
    }

    internal fun notifyConnectivityReport(report: GoxBoxDiagnostics.Report) {
        val reportCallback = vpnConnectivityReportCallback ?: return
        GlobalScope.launch(Dispatchers.Main) {
            try {
                reportCallback.onVpnConnectivityReport(report)
            } catch (_: Exception) {
            }
        }
    }

    fun toResString(resId: Int): String {
        // Throws Resources.NotFoundException for an id that does not exist.
        return application.applicationContext.resources.getString(resId)
    }

    enum class TrafficLimitTrigger {
        DAILY_LIMIT_REACHED,
        SESSION_LIMIT_REACHED
    }

    data class TrafficLimitState(
        val sessionIndex: Int,
        val dailyUsedBytes: Long,
        val dailyRemainingBytes: Long,
        val configuredSingleSessionBytes: Long,
        val nextSingleSessionBytes: Long
    ) {
        /**
         * Returns the configured per-session limit, not nextSingleSessionBytes.
         */
        val sessionLimitBytes: Long
            get() = configuredSingleSessionBytes
    }

    sealed class TrafficLimitConfig {
        data object Disabled : TrafficLimitConfig()
        /**
         * If not given, checkIntervalMs defaults to 5000 and enforceDelayMs defaults to 0.
         */
        data class Enabled(
            val firstSessionLimitBytes: Long,
            val decrementBytes: Long,
            val minSessionLimitBytes: Long,
            val checkIntervalMs: Long = 5000L,
            val enforceDelayMs: Long = 0L
        ) : TrafficLimitConfig()
    }

    data class TrafficLimitEvent(
        val trigger: TrafficLimitTrigger,
        val state: TrafficLimitState,
        val sessionUsedBytes: Long
    )

    data class VpnTrafficUsage(
        val rxBytes: Long,
        val txBytes: Long,
        val interfaceName: String?,
        val startTimeMs: Long,
        val endTimeMs: Long
    ) {
        /**
         * Sum of both directions; for example, rx 1500 and tx 500 give 2000.
         */
        val totalBytes: Long
            get() = rxBytes + txBytes
    }
}
