/*
 * Runs one tunnel session for an Android service. It turns the engine's provided config into a
 * libbox JSON config, starts a libbox BoxService and, in HEV_SOCKS mode, a hev tun2socks bridge on
 * a TUN descriptor. Once the session is up it measures its traffic, enforces an optional
 * per-session byte limit and runs connectivity diagnostics. onStartCommand, requestStopService,
 * serviceReload and stopAndAlert all share the status LiveData, the box service, the command
 * server and the descriptor. The three launched lifecycle coroutines take lifecycleMutex, so
 * start, stop and reload never interleave their setup and teardown steps.
 */
package com.elrinix.linkbox.core.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonParser
import com.elrinix.linkbox.R
import com.elrinix.linkbox.common.bean.GoxBoxAlert
import com.elrinix.linkbox.common.bean.GoxBoxStatus
import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason
import com.elrinix.linkbox.core.GoxBoxConfigAssembler
import com.elrinix.linkbox.core.GoxBoxConfigGenerator
import com.elrinix.linkbox.core.GoxBoxDiagnostics
import com.elrinix.linkbox.core.GoxBoxDiagnostics.Report
import com.elrinix.linkbox.core.GoxBoxDiagnostics.Stage
import com.elrinix.linkbox.core.GoxBoxServerRules
import com.elrinix.linkbox.core.GoxBoxVpnEngine
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.elrinix.linkbox.core.config.hasPermission
import com.elrinix.linkbox.core.database.GoxBoxSettings
import com.elrinix.linkbox.core.vparam.GoxBoxNetworkMonitor
import com.elrinix.linkbox.core.vparam.GoxBoxServiceBinder
import com.elrinix.linkbox.core.vparam.GoxBoxServiceNotification

import hev.htproxy.TProxyService

import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SystemProxyStatus

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Delegate that holds all of the service's lifecycle state; the hosting Service forwards its
 * callbacks here, and libbox calls back through CommandServerHandler.
 */
internal class GoxBoxBaseService(
    private val service: Service, private val platformInterface: PlatformInterface
) : CommandServerHandler {

    companion object {
        /**
         * Diagnostics timing: up to 3 attempts 1200 ms apart, started only after at least 800 ms
         * and once a VPN network exists or 5000 ms have passed.
         */
        private const val DIAGNOSTICS_MAX_ATTEMPTS = 3
        private const val DIAGNOSTICS_RETRY_DELAY_MS = 1200L
        private const val DIAGNOSTICS_SETTLE_MS = 800L
        private const val DIAGNOSTICS_VPN_NETWORK_WAIT_MS = 5000L

        /**
         * Set on an explicit close or task removal so that a later system restart with a null
         * intent is turned into a stop instead of a new session; start() clears it.
         */
        @Volatile
        var suppressStickyRestart = false

        /**
         * runBlocking blocks the calling thread until the engine builds the start intent; any
         * failure, including one from startForegroundService, is only printed.
         */
        fun start() {
            try {
                suppressStickyRestart = false
                val intent = runBlocking { GoxBoxVpnEngine.instance.startIntent() }
                ContextCompat.startForegroundService(GoxBoxVpnEngine.application, intent)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        /**
         * The broadcast is limited to this package, and the receiver is registered non-exported,
         * so only this app's own code reaches requestStopService this way.
         */
        fun stop() {
            GoxBoxVpnEngine.application.sendBroadcast(
                Intent("com.elrinix.linkbox.cor.vp.SERVICE_CLOSE").setPackage(GoxBoxVpnEngine.application.packageName)
            )
        }
    }

    private var commandServer: CommandServer? = null
    private var boxService: BoxService? = null
    /**
     * TUN descriptor handed to hev; it is set only in HEV_SOCKS mode and is closed and cleared by
     * closeFileDescriptorLocked.
     */
    var fileDescriptor: ParcelFileDescriptor? = null
    private var startupId: Long = 0
    private var hevStarted = false
    private var hevMonitorJob: Job? = null

    /**
     * Volatile because the main thread writes it in onStartCommand and the stop paths while IO
     * coroutines read it; stop clears it at once so a queued start can see that it was cancelled.
     */
    @Volatile
    private var startRequested = false
    private var diagnosticsJob: Job? = null
    private var trafficLimitJob: Job? = null
    private var trafficSnapshot: TrafficSnapshot? = null
    private var trafficLimitState: GoxBoxVpnEngine.TrafficLimitState? = null
    private var receiverRegistered = false
    /**
     * SupervisorJob means one failing child, such as the hev monitor, does not cancel its
     * siblings. The scope is cancelled by onDestroy and onRevoke, and ensureServiceScope replaces
     * it when it is needed again.
     */
    private var serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes the start, stop and reload coroutines so that teardown never runs halfway through
     * startService.
     */
    private val lifecycleMutex = Mutex()
    /**
     * Single source of truth for the session state; the binder and the notification observe the
     * same instance, and the polling loops stop once it leaves Started.
     */
    private val status = MutableLiveData(GoxBoxStatus.Stopped)
    private val binder = GoxBoxServiceBinder(status)
    private val notification = GoxBoxServiceNotification(
        status, service
    )
    /**
     * Handles the package-local close broadcast and doze changes; it is registered only while a
     * session is wanted (registerCloseReceiverIfNeeded).
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.elrinix.linkbox.cor.vp.SERVICE_CLOSE" -> requestStopService(reason = GoxBoxVpnDisconnectReason.UNKNOWN)
                PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> serviceUpdateIdleMode()
            }
        }
    }
    private var lastProfileName = ""
    
    /**
     * Returns the current scope, or a new one if cancelAfter cancelled the old one, so start and
     * stop requests after onDestroy or onRevoke still get a live scope.
     */
    private fun ensureServiceScope(): CoroutineScope {
        if (!serviceScope.isActive) serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        return serviceScope
    }

    /**
     * Runs at the top of every onStartCommand, including close requests, before any branching, so
     * a "starting" notification is shown for each command.
     */
    private fun ensureForegroundNotification() {
        notification.show(
            lastProfileName, R.string.vpn_status_starting
        )
    }

    /**
     * The receiverRegistered flag keeps repeated start commands from registering the same receiver
     * twice; the stop paths clear it after unregistering.
     */
    private fun registerCloseReceiverIfNeeded() {
        if (receiverRegistered) return
        val filter = IntentFilter()
        filter.addAction("com.elrinix.linkbox.cor.vp.SERVICE_CLOSE")
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        ContextCompat.registerReceiver(
            service, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true
    }

    // Diagnostic event output is disabled.
    private fun diag(event: String, detail: String = "") { }

    /**
     * hev returns its counters as an array; the first four are read as TUN tx packets, tx bytes,
     * rx packets and rx bytes, and shorter arrays are skipped.
     */
    private fun logHevStats(event: String) {
        if (!hevStarted) return
        try {
            if (TProxyService.TProxyIsRunning()) {
                val stats = TProxyService.TProxyGetStats()
                if (stats.size >= 4) {
                    diag(
                        event,
                        "tun_tx_packets=${stats[0]}::tun_tx_bytes=${stats[1]}::tun_rx_packets=${stats[2]}::tun_rx_bytes=${stats[3]}"
                    )
                }
            } else {
                diag(event, "hev_running=false")
            }
        } catch (e: Throwable) {
            diag(event, "stats_error=${e.javaClass.simpleName}")
        }
    }

    /**
     * Builds a one-line summary of inbounds, DNS servers and route finals from the generated JSON;
     * a parse failure only produces a failure event and never stops startup.
     */
    private fun logConfigSummary(config: String) {
        try {
            val root = JsonParser.parseString(config).asJsonObject
            val dnsServers = root.getAsJsonObject("dns")?.getAsJsonArray("servers")?.map { server ->
                val item = server.asJsonObject
                val tag = item.get("tag")?.asString
                // A DNS server is labelled by its "type" field, falling back to the "address"
                // field when there is no type.
                val address = item.get("type")?.asString ?: item.get("address")?.asString
                val detour = item.get("detour")?.asString ?: "default"
                "$tag:$address:detour=$detour"
            } ?: emptyList()
            val inbounds = root.getAsJsonArray("inbounds")?.map { inbound ->
                val item = inbound.asJsonObject
                "${item.get("type")?.asString}:${item.get("tag")?.asString ?: "none"}:${item.get("listen_port")?.asString ?: "none"}"
            } ?: emptyList()
            val route = root.getAsJsonObject("route")
            diag(
                "config",
                "inbounds=${inbounds.joinToString(",")}::dns_servers=${dnsServers.joinToString(",")}::dns_final=${root.getAsJsonObject("dns")?.get("final")?.asString}::route_final=${route?.get("final")?.asString}::resolver=${route?.get("default_domain_resolver")?.asString}"
            )
        } catch (e: Throwable) {
            diag("config_summary_failed", "error=${e.javaClass.simpleName}")
        }
    }

    /**
     * The field is assigned only after start() returns, so if start throws the field stays null
     * and the next onStartCommand tries again.
     */
    private fun startCommandServer() {
        val commandServer = CommandServer(this, 300)
        commandServer.start()
        this.commandServer = commandServer
    }

    /**
     * Migrates the old "sessions_completed" key: with legacy 3 and no total key, total becomes 3
     * and is written once, because the -1 probe differs; later calls read 3 and write nothing.
     */
    private fun loadSessionsCompletedTotal(): Int {
        val prefs = service.getSharedPreferences("vpn_traffic_policy", Context.MODE_PRIVATE)
        val legacy = prefs.getInt("sessions_completed", 0).coerceAtLeast(0)
        val total = prefs.getInt("sessions_completed_total", legacy).coerceAtLeast(0)
        if (total != prefs.getInt("sessions_completed_total", -1)) {
            prefs.edit { putInt("sessions_completed_total", total) }
        }
        return total
    }

    private fun saveSessionsCompletedTotal(sessionsCompletedTotal: Int) {
        val prefs = service.getSharedPreferences("vpn_traffic_policy", Context.MODE_PRIVATE)
        prefs.edit {
            putInt("sessions_completed_total", sessionsCompletedTotal.coerceAtLeast(0))
        }
    }

    /**
     * Session limit shrinks linearly with completed sessions down to a floor, and negative inputs
     * are clamped to 0. Example: first 1000, decrement 100, minimum 300: after 4 sessions max(300,
     * 600) = 600, and after 9 sessions max(300, 100) = 300.
     */
    private fun computeConfiguredSingleSessionBytes(
        config: GoxBoxVpnEngine.TrafficLimitConfig.Enabled, sessionsCompleted: Int
    ): Long {
        val first = config.firstSessionLimitBytes.coerceAtLeast(0L)
        val decrement = config.decrementBytes.coerceAtLeast(0L)
        val minimum = config.minSessionLimitBytes.coerceAtLeast(0L)
        return max(minimum, first - decrement * sessionsCompleted)
    }

    /**
     * The hev monitor is cancelled first so that stopping hev here is not seen as an unexpected
     * exit. hev is then stopped before the TUN descriptor it was started with is closed.
     */
    private fun closeFileDescriptorLocked() {
        hevMonitorJob?.cancel(); hevMonitorJob = null
        if (hevStarted) {
            logHevStats("hev_stop_stats")
            hevStarted = false
            try {
                val ok = TProxyService.TProxyStopService()
                diag("hev_stop", "ok=$ok")
            } catch (e: Throwable) {
                diag("hev_stop", "error=${e.javaClass.simpleName}")
            }
        }

        // The field is cleared before close, so repeated teardown calls close the descriptor at
        // most once, and close errors are ignored.
        val fd = fileDescriptor ?: return
        fileDescriptor = null
        try {
            fd.close()
        } catch (_: Throwable) {
        }
    }

    /**
     * The field is cleared and the network listener and command server are detached before close,
     * so nothing keeps using the service while it shuts down. A close error is only logged.
     */
    private fun closeBoxServiceLocked() {
        val boxService = boxService ?: return
        this.boxService = null
        GoxBoxNetworkMonitor.setListener(null)
        commandServer?.setService(null)
        try {
            boxService.close()
        } catch (e: Throwable) {
            writeLog("service: error when closing: $e")
        }
    }

    /**
     * The field is cleared before close so a second call does nothing; close errors are ignored.
     */
    private fun closeCommandServerLocked() {
        val server = commandServer ?: return
        commandServer = null
        try {
            server.close()
        } catch (_: Throwable) {
        }
    }

    // Records a baseline of the VPN interface counters, falling back to device-wide totals.
    private suspend fun startTrafficTrackingIfNeeded() {
        // Only one baseline per session; stopTrafficTrackingAndNotify clears it.
        if (trafficSnapshot != null) return
        var interfaceName: String? = null
        // The VPN interface may appear late, so this polls five times, waiting 200 ms after each
        // empty result (about 1 s at most). It does not break early, so the last lookup wins.
        repeat(5) {
            interfaceName = findVpnInterfaceName()
            if (interfaceName.isNullOrBlank()) delay(200)
        }
        val start = System.currentTimeMillis()
        val vpnInterface = interfaceName
        val sample = if (!vpnInterface.isNullOrBlank()) readInterfaceBytes(vpnInterface)
            ?.let { (rx, tx) -> TrafficSnapshot(TrafficMode.VPN_INTERFACE, vpnInterface, rx, tx, start) } else null
        // Falls back to device-wide TrafficStats totals; if those are unavailable as well, no
        // snapshot is kept, and both the usage report and the limit policy are then skipped.
        trafficSnapshot = sample ?: readTotalBytes()
            ?.let { (rx, tx) -> TrafficSnapshot(TrafficMode.TOTAL, null, rx, tx, start) } ?: return
    }

    /**
     * Reads the counters in the same mode as the baseline so that the deltas compare the same
     * source. Counters that went backwards give 0, not a negative value.
     */
    private fun stopTrafficTrackingAndNotify() {
        val snapshot = trafficSnapshot ?: return
        trafficSnapshot = null
        trafficLimitJob?.cancel()
        trafficLimitJob = null
        val stopTimeMillis = System.currentTimeMillis()
        val current = when (snapshot.mode) {
            TrafficMode.VPN_INTERFACE -> snapshot.interfaceName?.let(::readInterfaceBytes)
            TrafficMode.TOTAL -> readTotalBytes()
        }
        current?.let { (currentRx, currentTx) ->
            val rxBytes = (currentRx - snapshot.rxBytes).coerceAtLeast(0L)
            val txBytes = (currentTx - snapshot.txBytes).coerceAtLeast(0L)
            val totalBytes = (rxBytes + txBytes).coerceAtLeast(0L)
            // A completed session is counted only when the traffic policy is enabled; that count
            // feeds the next session's shrinking limit.
            when (GoxBoxVpnEngine.instance.getTrafficPolicyConfig()) {
                GoxBoxVpnEngine.TrafficLimitConfig.Disabled -> Unit
                is GoxBoxVpnEngine.TrafficLimitConfig.Enabled -> saveSessionsCompletedTotal(loadSessionsCompletedTotal() + 1)
            }
            GoxBoxVpnEngine.instance.notifyTrafficObservers(
                GoxBoxVpnEngine.VpnTrafficUsage(
                    rxBytes,
                    txBytes,
                    snapshot.interfaceName,
                    snapshot.startTimeMs,
                    stopTimeMillis
                )
            )
        }
    }

    /**
     * Same delta rule as the stop path: rx and tx since the baseline, each clamped at 0. Returns
     * null once the counters cannot be read, which ends the polling loop.
     */
    private fun computeSessionUsedBytes(snapshot: TrafficSnapshot): Long? {
        val (currentRx, currentTx) = when (snapshot.mode) {
            TrafficMode.VPN_INTERFACE -> snapshot.interfaceName?.let(::readInterfaceBytes)
            TrafficMode.TOTAL -> readTotalBytes()
        } ?: return null
        val rxBytes = (currentRx - snapshot.rxBytes).coerceAtLeast(0L)
        val txBytes = (currentTx - snapshot.txBytes).coerceAtLeast(0L)
        return (rxBytes + txBytes).coerceAtLeast(0L)
    }

    /**
     * The limit is computed from sessions already completed, and the "upcoming" limit from that
     * count plus one, so observers can see both the current and the next session's budget.
     */
    private fun startTrafficLimitPolicyIfNeeded() {
        val config = GoxBoxVpnEngine.instance.getTrafficPolicyConfig() as? GoxBoxVpnEngine.TrafficLimitConfig.Enabled ?: return
        val completed = loadSessionsCompletedTotal()
        val configured = computeConfiguredSingleSessionBytes(config, completed)
        val limit = configured.coerceAtLeast(0L)
        val sessionsCompletedTotalAfterThisSession = completed + 1
        val upcomingSessionLimitBytes =
            computeConfiguredSingleSessionBytes(config, sessionsCompletedTotalAfterThisSession)
        val state = GoxBoxVpnEngine.TrafficLimitState(
            sessionsCompletedTotalAfterThisSession,
            0L,
            Long.MAX_VALUE,
            configured,
            upcomingSessionLimitBytes
        )
        trafficLimitState = state
        // The state is stored even without a baseline, but enforcement needs a snapshot, so with
        // no traffic counters at all no policy job runs.
        val snapshot = trafficSnapshot ?: return
        trafficLimitJob?.cancel()
        trafficLimitJob = serviceScope.launch {
            trafficLimitPolicy(config, snapshot, limit, state)
        }
    }

    /**
     * Polls session usage and reports when it reaches the limit; a Disabled config returns at
     * once.
     */
    private suspend fun trafficLimitPolicy(
        config: GoxBoxVpnEngine.TrafficLimitConfig,
        baselineSnapshot: TrafficSnapshot,
        limitBytes: Long,
        limitState: GoxBoxVpnEngine.TrafficLimitState
    ) {
        if (config !is GoxBoxVpnEngine.TrafficLimitConfig.Enabled) {
            return
        }
        coroutineScope {
            // Optional grace period before the first check.
            if (config.enforceDelayMs > 0) {
                delay(config.enforceDelayMs)
            }
            // Poll session usage until the service stops or usage can no longer be computed
            while (isActive && status.value == GoxBoxStatus.Started) {
                val usedBytes = computeSessionUsedBytes(baselineSnapshot) ?: break
                // The limit event is sent again on every poll for as long as usage stays at or
                // above the limit; this loop does not stop the tunnel itself.
                if (usedBytes >= limitBytes) {
                    GoxBoxVpnEngine.instance.notifyTrafficLimitReached(
                        GoxBoxVpnEngine.TrafficLimitEvent(
                            GoxBoxVpnEngine.TrafficLimitTrigger.SESSION_LIMIT_REACHED, limitState, usedBytes
                        )
                    )
                }
                // The poll interval is never shorter than 200 ms, even if the configured interval
                // is 0 or negative.
                delay(config.checkIntervalMs.coerceAtLeast(200L))
            }
        }
    }

    /**
     * Returns the interface name of the first network that has a VPN transport and a non-blank
     * name; any exception from ConnectivityManager yields null.
     */
    private fun findVpnInterfaceName(): String? = try {
        val connectivity = GoxBoxVpnEngine.connectivity
        val networks = connectivity.allNetworks ?: return null
        var candidate: String? = null
        for (network in networks) {
            val caps = connectivity.getNetworkCapabilities(network) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val props = connectivity.getLinkProperties(network) ?: continue
            val name = props.interfaceName
            if (!name.isNullOrBlank()) { candidate = props.interfaceName; break }
        }
        candidate
    } catch (_: Throwable) { null }

    /**
     * TrafficStats reports a negative value when it does not support counters, so either negative
     * value makes the whole pair null.
     */
    private fun readTotalBytes(): Pair<Long, Long>? {
        val rx = TrafficStats.getTotalRxBytes()
        val tx = TrafficStats.getTotalTxBytes()
        return if (rx < 0 || tx < 0) null else rx to tx
    }

    // In /proc/net/dev the received byte count is column 0 and the transmitted byte count column 8.
    private fun readInterfaceBytes(interfaceName: String): Pair<Long, Long>? {
        val file = File("/proc/net/dev")
        if (!file.exists()) return null
        return try {
            // useLines closes the reader, and the returns inside the inline lambda return from
            // readInterfaceBytes itself.
            BufferedReader(FileReader(file)).useLines { lines ->
                for (line in lines) {
                    // Header lines have no single colon split, so they are skipped. Example:
                    // "tun0: 5000 40 0 0 0 0 0 0 7000 35 ..." gives rx 5000 and tx 7000.
                    val parts = line.split(":")
                    if (parts.size != 2) continue
                    if (parts[0].trim() != interfaceName) continue
                    val tokens = parts[1].trim().split(Regex("\\s+"))
                    // A matching line that is too short or not numeric gives null rather than a
                    // partial pair.
                    if (tokens.size < 9) return null
                    val rx = tokens[0].toLongOrNull() ?: return null
                    val tx = tokens[8].toLongOrNull() ?: return null
                    return rx to tx
                }
                null
            }
        } catch (_: Throwable) { null }
    }
    /**
     * Reads an asset fully as text; the stream is closed by use, and a missing asset throws.
     */
    fun readAssetsFile(context: Context, fileName: String): String {
        val inputStream = context.assets.open(fileName)
        return inputStream.bufferedReader().use(BufferedReader::readText)
    }

    /**
     * Builds the config, starts libbox and the optional hev bridge, then publishes Started and
     * starts the traffic and diagnostics work. It is called under lifecycleMutex from
     * onStartCommand and serviceReload. Failures end in stopAndAlert instead of being thrown.
     */
    private suspend fun startService() {
        val startAt = SystemClock.elapsedRealtime()
        startupId = startAt
        val tunnelMode = GoxBoxVpnSdk.tunnelMode
        val serverRulesEnabled = GoxBoxVpnSdk.bServerRules
        diag("start", "mode=$tunnelMode::server_rules=$serverRulesEnabled")
        try {
            withContext(Dispatchers.Main) {
                notification.show(
                    lastProfileName, R.string.vpn_status_starting
                )
            }
            val provided = GoxBoxVpnEngine.instance.provideVpnEngineConfig()
            val baseConfig = GoxBoxConfigGenerator.generateConfigFromVlessUri(provided)
            val node = GoxBoxVpnEngine.instance.provideVpnProxyNode()
            val content = GoxBoxConfigAssembler.assemble(
                baseConfig,
                GoxBoxVpnSdk.bServerRules,
                GoxBoxVpnSdk.tunnelMode,
                { GoxBoxServerRules.installForCountry(service, GoxBoxVpnSdk.effectiveRuleCountry) },
                listOfNotNull(node),
                node?.let(GoxBoxConfigGenerator::nodeDirectDomains).orEmpty(),
            )
            // An empty assembled config is reported as EmptyConfiguration before any network state
            // is touched.
            if (content.isNotBlank()) logConfigSummary(content)
            if (content.isBlank()) {
                stopAndAlert(GoxBoxAlert.EmptyConfiguration, null); return
            }
            val notificationAppName = GoxBoxVpnEngine.provideApplicationName()
            withContext(Dispatchers.Main) {
                notification.show(
                    notificationAppName, R.string.vpn_status_started
                )
            }
            GoxBoxNetworkMonitor.start()
            // Called before Libbox.newService so the setting applies to the service created next.
            Libbox.setMemoryLimit(false)
            diag("libbox_create_start", "elapsed_ms=${SystemClock.elapsedRealtime() - startAt}")
            val newService = try {
                Libbox.newService(content, platformInterface)
            } catch (e: Exception) {
                stopAndAlert(GoxBoxAlert.CreateService, e.message); return
            }
            boxService = newService
            diag("libbox_start_begin", "elapsed_ms=${SystemClock.elapsedRealtime() - startAt}")
            newService.start()
            diag("libbox_start_ok", "elapsed_ms=${SystemClock.elapsedRealtime() - startAt}")
            // When libbox asks for Wi-Fi state, location permission is required: fine location
            // below Android Q, background location from Q on. Without it the session is torn down
            // with an alert.
            if (newService.needWIFIState()) {
                val permission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) Manifest.permission.ACCESS_FINE_LOCATION
                else Manifest.permission.ACCESS_BACKGROUND_LOCATION
                if (!hasPermission(service, permission)) {
                    stopAndAlert(GoxBoxAlert.RequestLocationPermission, null); return
                }
            }
            // The hev bridge is started only after libbox is running, because it waits for
            // libbox's local SOCKS inbound.
            if (GoxBoxVpnSdk.tunnelMode == GoxBoxVpnSdk.TunnelMode.HEV_SOCKS) startHevTunnel()
            diag("started", "elapsed_ms=${SystemClock.elapsedRealtime() - startAt}")
            // The command server gets the box service only once startup has finished.
            commandServer?.setService(boxService)
            // Published before tracking and diagnostics start because both loops run only while
            // the status is Started.
            status.postValue(GoxBoxStatus.Started)
            withContext(Dispatchers.Main) {
                notification.show(
                    lastProfileName, R.string.vpn_status_started
                )
            }
            notification.start()
            startTrafficTrackingIfNeeded()
            startTrafficLimitPolicyIfNeeded()
            startConnectivityDiagnosticsAfterConnected()
        } catch (e: Exception) {
            // Catches the IllegalStateExceptions raised by startHevTunnel and any other startup
            // exception, and turns them into a StartService alert.
            diag("start_failed", "elapsed_ms=${SystemClock.elapsedRealtime() - startAt}::error=${e.javaClass.simpleName}")
            stopAndAlert(GoxBoxAlert.StartService, e.message)
        }
    }

    // Waits for the local SOCKS inbound, then starts the hev tun2socks bridge on a fresh TUN.
    private suspend fun startHevTunnel() {
        // A failed cast raises IllegalStateException, which startService's catch turns into an
        // alert.
        val vpn = service as? GoxBoxService ?: error("HEV requires VpnService")
        val start = SystemClock.elapsedRealtime()
        diag("socks_wait_start", "address=127.0.0.1::port=${HevTunnelConfig.PORT}")
        var listening = false
        var attempts = 0
        // Up to 30 probes of the SOCKS port: refused connections fail fast, so the wait is about
        // 1.5 s, and with 200 ms connect timeouts it can reach about 7.5 s.
        while (!listening && attempts < 30) {
            attempts++
            listening = try { Socket().use { it.connect(InetSocketAddress("127.0.0.1", HevTunnelConfig.PORT), 200) }; true } catch (_: Throwable) { false }
            if (!listening) delay(50L)
        }
        diag("socks_wait_end", "listening=$listening::attempts=$attempts::duration_ms=${SystemClock.elapsedRealtime() - start}")
        if (!listening) error("Local SOCKS inbound is not listening")
        // The hev config is rewritten on every start, so it always matches HevTunnelConfig.
        val hevConfig = File(vpn.filesDir, "hev-tun2socks.yaml").apply { writeText(HevTunnelConfig.yaml()) }
        fileDescriptor = vpn.establishHevTun()
        diag("hev_start_begin", "tun_established=true::elapsed_ms=${SystemClock.elapsedRealtime() - start}")
        // LinkageError is an Error, not an Exception, so it is wrapped here; otherwise
        // startService's catch would miss a missing native library.
        val started = try {
            TProxyService.TProxyStartService(hevConfig.absolutePath, fileDescriptor!!.fd)
        } catch (e: LinkageError) {
            throw IllegalStateException("HEV native library unavailable", e)
        }
        check(started) { "HEV failed to start" }
        hevStarted = true
        var running = TProxyService.TProxyIsRunning()
        var attempt = 0
        // Gives hev up to six 50 ms checks (about 300 ms) to report that it is running before
        // startup fails.
        while (!running && attempt < 6) {
            delay(50L)
            attempt++
            running = TProxyService.TProxyIsRunning()
        }
        check(running) { "HEV exited during startup" }
        diag("hev_start_ok", "duration_ms=${SystemClock.elapsedRealtime() - start}")
        logHevStats("hev_start_stats")
        // Checks hev once a second and stops the whole session if it exits on its own;
        // closeFileDescriptorLocked cancels this job before a deliberate stop.
        hevMonitorJob = serviceScope.launch {
            while (isActive) {
                delay(1000L)
                if (!TProxyService.TProxyIsRunning()) {
                    diag("hev_unexpected_exit")
                    requestStopService()
                    break
                }
            }
        }
    }

    /**
     * Sends a VPN_NETWORK_NO_INTERNET_CAPABILITY report with the localized channel error; any
     * failure is only printed.
     */
    private fun reportVpnChannelError(ok: Boolean) {
        try {
            val text = service.resources.getString(R.string.error_vpn_channel)
            GoxBoxVpnEngine.instance.notifyConnectivityReport(
                Report(
                    ok,
                    Stage.VPN_NETWORK_NO_INTERNET_CAPABILITY,
                    text,
                    "",
                    ""
                )
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Runs after a connect: it waits for the tunnel to settle, then runs GoxBoxDiagnostics up to
     * three times and reports the last result. A previous run is cancelled first, so there is only
     * one at a time.
     */
    private fun startConnectivityDiagnosticsAfterConnected() {
        diagnosticsJob?.cancel()
        diagnosticsJob = serviceScope.launch {
            try {
                val connectivity = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val start = SystemClock.elapsedRealtime()
                val maxWaitMs = start + DIAGNOSTICS_VPN_NETWORK_WAIT_MS
                // Let the tunnel settle and wait for the VPN network to appear, bounded by maxWaitMs.
                while (isActive && status.value == GoxBoxStatus.Started) {
                    val elapsedMs = SystemClock.elapsedRealtime() - start
                    val hasVpnNetwork = connectivity.allNetworks.any { network ->
                        connectivity.getNetworkCapabilities(network)
                            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                    }
                    // Ready after at least 800 ms, once a VPN network is visible or the 5000 ms
                    // cap is reached. Example: a VPN network seen at 300 ms still waits until 800
                    // ms, and with no VPN network at all it proceeds at 5000 ms.
                    val ready =
                        elapsedMs >= DIAGNOSTICS_SETTLE_MS && (hasVpnNetwork || SystemClock.elapsedRealtime() >= maxWaitMs)
                    if (ready) break
                    delay(100L)
                }

                if (!isStillStarted(this)) return@launch

                var report: Report? = null
                // Stops at the first ok report; a stop or reload between attempts ends the job
                // without reporting.
                for (attempt in 0 until DIAGNOSTICS_MAX_ATTEMPTS) {
                    if (!isStillStarted(this)) return@launch
                    val attemptReport = GoxBoxDiagnostics.run(service)
                    report = attemptReport
                    if (attemptReport.ok) break
                    writeLog("diagnostics: attempt=${attempt + 1} stage=${attemptReport.stage} details=${attemptReport.details}")
                    // The delay is skipped after the last attempt, so the total retry wait is 2 ×
                    // 1200 ms.
                    if (attempt < DIAGNOSTICS_MAX_ATTEMPTS - 1) {
                        delay(DIAGNOSTICS_RETRY_DELAY_MS)
                    }
                }
                if (!isStillStarted(this)) return@launch
                val finalReport = report
                if (finalReport == null) {
                    reportVpnChannelError(false)
                    return@launch
                }
                writeLog("diagnostics: completed ok=${finalReport.ok} stage=${finalReport.stage} details=${finalReport.details}")
                GoxBoxVpnEngine.instance.notifyConnectivityReport(finalReport)
            } catch (ce: CancellationException) {
                // Rethrown so that cancellation by stop or reload ends the job quietly instead of
                // being reported as a crash.
                throw ce
            } catch (t: Throwable) {
                t.printStackTrace()
                writeLog("diagnostics: crashed ${t.javaClass.simpleName}: ${t.message}")
                if (isStillStarted(this)) reportVpnChannelError(false)
            }
        }
    }

    /**
     * Both conditions are needed: the coroutine may still be active after the status left Started,
     * or be cancelled while the status is still Started.
     */
    private fun isStillStarted(scope: CoroutineScope): Boolean =
        scope.isActive && status.value == GoxBoxStatus.Started

    /**
     * Restarts libbox in place: the session is torn down under the lock and startService runs
     * again. The command server and receiver stay alive, and only its log is reset. It does
     * nothing unless the status is Started.
     */
    override fun serviceReload() {
        serviceScope.launch {
            lifecycleMutex.withLock {
                if (status.value != GoxBoxStatus.Started) return@launch
                diagnosticsJob?.cancel()
                diagnosticsJob = null
                trafficLimitJob?.cancel()
                trafficLimitJob = null
                stopTrafficTrackingAndNotify()
                notification.close()
                if (status.value != GoxBoxStatus.Starting) status.postValue(GoxBoxStatus.Starting)
                closeFileDescriptorLocked()
                GoxBoxNetworkMonitor.stop()
                closeBoxServiceLocked()
                commandServer?.setService(null)
                commandServer?.resetLog()
                startService()
            }
        }
    }

    override fun postServiceClose() { }
    /**
     * Only a GoxBoxService host provides values; otherwise the SystemProxyStatus defaults are
     * returned.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus().apply {
        if (service is GoxBoxService) {
            available = service.systemProxyAvailable
            enabled = service.systemProxyEnabled
        }
    }

    /**
     * The flag is not stored here; only a reload is requested, and the new session reads the
     * host's state through getSystemProxyStatus.
     */
    override fun setSystemProxyEnabled(isEnabled: Boolean) { serviceReload() }

    /**
     * Pauses libbox while the device is in doze and wakes it when doze ends; with no box service
     * it does nothing.
     */
    private fun serviceUpdateIdleMode() {
        if (GoxBoxVpnEngine.powerManager.isDeviceIdleMode) boxService?.pause()
        else boxService?.wake()
    }

    /**
     * Clears startRequested at once so a start queued behind the mutex gives up. Inside the lock
     * the flag is checked again: if a new start arrived in the meantime, the receiver,
     * notification and status are kept so that start can continue.
     */
    fun requestStopService(
        stopSelf: Boolean = true,
        cancelAfter: Boolean = false,
        reason: GoxBoxVpnDisconnectReason = GoxBoxVpnDisconnectReason.UNKNOWN,
    ) {
        startRequested = false
        ensureServiceScope().launch {
            lifecycleMutex.withLock {
                // Teardown runs only if something is active; a repeat stop skips it but still runs
                // stopSelf or the final status post below.
                if (status.value != GoxBoxStatus.Stopped || boxService != null) {
                    GoxBoxVpnEngine.instance.markVpnDisconnectReason(
                        GoxBoxVpnEngine.instance.resolveVpnDisconnectReason(reason),
                    )
                    if (status.value != GoxBoxStatus.Stopping) status.postValue(GoxBoxStatus.Stopping)
                    diagnosticsJob?.cancel()
                    diagnosticsJob = null
                    trafficLimitJob?.cancel()
                    trafficLimitJob = null
                    if (!startRequested && receiverRegistered) {
                        try { service.unregisterReceiver(receiver) } catch (_: Throwable) {
                        }
                        receiverRegistered = false
                    }
                    if (!startRequested) notification.close()
                    stopTrafficTrackingAndNotify()
                    closeFileDescriptorLocked()
                    GoxBoxNetworkMonitor.stop()
                    closeBoxServiceLocked()
                    closeCommandServerLocked()
                    GoxBoxSettings.setStartedByUser(false)
                    if (!startRequested) status.postValue(GoxBoxStatus.Stopped)
                }
            }
            when {
                // With stopSelf, the Service is stopped on the main thread; otherwise Stopped is
                // posted, unless a new start is pending.
                stopSelf -> withContext(Dispatchers.Main) { service.stopSelf() }
                !startRequested -> status.postValue(GoxBoxStatus.Stopped)
            }
            // Only onDestroy and onRevoke pass cancelAfter, which cancels every coroutine in the
            // scope, including this one, after teardown.
            if (cancelAfter && !startRequested) {
                serviceScope.cancel()
            }
        }
    }

    /**
     * Tears the session down and tells binder callbacks which alert ended it, using the alert's
     * ordinal. Callers already hold lifecycleMutex, and it does not take the lock itself.
     */
    private suspend fun stopAndAlert(type: GoxBoxAlert, message: String? = null) {
        diag("alert", "type=$type::has_message=${!message.isNullOrBlank()}")
        GoxBoxSettings.setStartedByUser(false); closeFileDescriptorLocked();
        GoxBoxNetworkMonitor.stop(); closeBoxServiceLocked(); closeCommandServerLocked()
        withContext(Dispatchers.Main) {
            if (receiverRegistered) {
                service.unregisterReceiver(receiver)
                receiverRegistered = false
            }
            notification.close()
            binder.broadcastCallbacks { callback -> callback.onServiceAlert(type.ordinal, message) }
            // Set synchronously on the main thread, so observers see Stopped before this function
            // returns.
            status.value = GoxBoxStatus.Stopped
        }
    }

    /**
     * Returns START_STICKY for start requests and START_NOT_STICKY for the two stop cases. The
     * actual start runs later in a coroutine under the lock.
     */
    internal fun onStartCommand(intent: Intent?): Int {
        ensureForegroundNotification()
        // Close action delivered as a start command: it sets suppressStickyRestart so the system
        // does not bring the session back.
        if (intent?.action == "com.elrinix.linkbox.cor.vp.SERVICE_CLOSE") {
            startRequested = false
            suppressStickyRestart = true
            requestStopService(reason = GoxBoxVpnDisconnectReason.USER_REQUESTED)
            return Service.START_NOT_STICKY
        }
        // A sticky restart after an explicit stop is turned into another stop.
        if (intent == null && suppressStickyRestart) {
            startRequested = false
            requestStopService(reason = GoxBoxVpnDisconnectReason.USER_REQUESTED)
            return Service.START_NOT_STICKY
        }
        // Any real start request clears the sticky suppression and marks a start as wanted.
        suppressStickyRestart = false
        startRequested = true
        // Already running: the command is only acknowledged, with no second start.
        if (status.value == GoxBoxStatus.Started) return Service.START_STICKY
        registerCloseReceiverIfNeeded()
        // Set directly because onStartCommand runs on the main thread, so observers see Starting
        // before the coroutine runs.
        if (status.value == GoxBoxStatus.Stopped) status.value = GoxBoxStatus.Starting
        ensureServiceScope().launch {
            lifecycleMutex.withLock {
                // A stop issued after this command but before the lock was acquired cancels the
                // start.
                if (!startRequested) return@withLock
                if (status.value == GoxBoxStatus.Started && boxService != null) return@withLock
                status.postValue(GoxBoxStatus.Starting)
                GoxBoxSettings.setStartedByUser(true)
                try {
                    // The command server is kept across sessions and reloads and is created only
                    // when missing; if it fails, StartCommandServer is alerted and libbox is not
                    // started.
                    if (commandServer == null) startCommandServer()
                } catch (e: Exception) {
                    stopAndAlert(GoxBoxAlert.StartCommandServer, e.message); return@withLock
                }
                if (boxService == null) startService()
            }
        }
        return Service.START_STICKY
    }

    internal fun onBind(): IBinder = binder
    /**
     * Stops the session without stopSelf, since the service is already being destroyed, cancels
     * the scope afterwards and closes the binder.
     */
    internal fun onDestroy() { requestStopService(stopSelf = false, cancelAfter = true, reason = GoxBoxVpnDisconnectReason.UNKNOWN); binder.closeBinder() }
    /**
     * Removing the task counts as a user stop and suppresses the sticky restart, like an explicit
     * close.
     */
    internal fun onTaskRemoved() { suppressStickyRestart = true; startRequested = false; requestStopService(stopSelf = true, reason = GoxBoxVpnDisconnectReason.USER_REQUESTED) }
    /**
     * Revocation stops the service and cancels the scope after teardown.
     */
    internal fun onRevoke() { requestStopService(stopSelf = true, cancelAfter = true, reason = GoxBoxVpnDisconnectReason.UNKNOWN) }
    internal fun writeLog(message: String) { commandServer?.writeMessage(message) }
    /**
     * Turns a libbox notification into a high-priority, auto-cancelling system notification. If it
     * carries an open URL, tapping it opens the target activity with that URL.
     */
    internal fun sendNotification(notification: Notification) {
        val builder = NotificationCompat.Builder(service, notification.identifier)
            .setShowWhen(false)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        if (!notification.subtitle.isNullOrBlank()) builder.setContentInfo(notification.subtitle)
        if (!notification.openURL.isNullOrBlank()) {
            val intent = Intent(service, GoxBoxVpnEngine.targetClass).setAction("com.elrinix.linkbox.vp.SERVICE_OPEN_URL").setData(Uri.parse(notification.openURL))
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // The request code is 0 for every such notification, so they share one PendingIntent
            // slot, and the extras follow the current URL per the flags.
            builder.setContentIntent(PendingIntent.getActivity(service, 0, intent, GoxBoxServiceNotification.flags))
        }
        // Posting is moved to the main thread because sendNotification may be called from libbox
        // threads.
        serviceScope.launch(Dispatchers.Main) { postNotification(notification, builder) }
    }

    /**
     * Creating a channel whose id already exists is allowed on Android, so the channel is ensured
     * on every post. The typeID is the notification id, so a newer notification of the same type
     * replaces the older one.
     */
    private suspend fun postNotification(notification: Notification, builder: NotificationCompat.Builder) {
        withContext(Dispatchers.Main) {
            GoxBoxVpnEngine.notification.createNotificationChannel(
                NotificationChannel(
                    notification.identifier, notification.typeName, NotificationManager.IMPORTANCE_HIGH
                )
            )
            GoxBoxVpnEngine.notification.notify(notification.typeID, builder.build())
        }
    }

    /**
     * Whether a baseline came from the VPN interface counters or from device-wide TrafficStats
     * totals.
     */
    internal enum class TrafficMode { VPN_INTERFACE, TOTAL }

    /**
     * Session traffic baseline. The counters are cumulative, and usage is the current reading
     * minus these values, read again from the same source.
     */
    internal data class TrafficSnapshot(
        val mode: TrafficMode,
        val interfaceName: String?,
        val rxBytes: Long,
        val txBytes: Long,
        val startTimeMs: Long,
    )
}
