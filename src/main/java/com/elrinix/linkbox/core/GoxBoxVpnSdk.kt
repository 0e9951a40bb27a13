/*
 * Exposes one process-wide facade over GoxBoxVpnEngine. initializeSdk wires the engine callbacks
 * once, configureSdk merges and pushes settings, and connectService, handlePrepareResult and
 * disconnectService drive the tunnel. Engine callbacks flow back through handleVpnStateEvent and
 * the traffic and diagnostics callbacks. From there they reach _runtimeState, the shared flows and
 * the lifecycle-scoped observer maps, and observer calls run on the main thread. Session time is
 * tracked by a CountDownTimer that starts on each Started status and is cleared on Stopped. A
 * generation counter lets a disconnect or a newer request cancel an AUTO rule-country resolution
 * still in flight.
 */
package com.elrinix.linkbox.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.elrinix.linkbox.R
import com.elrinix.linkbox.common.bean.GoxBoxAlert
import com.elrinix.linkbox.common.bean.GoxBoxStatus
import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason
import com.elrinix.linkbox.common.event.data.GoxBoxVpnStateEvent
import io.nekohasekai.libbox.StatusMessage
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object GoxBoxVpnSdk {
    /**
     * Partial settings: in configureSdk each null field keeps the value already held, so a field
     * cannot be reset to null through it.
     */
    data class Config(
        val configSource: ConfigSource? = null,
        val sessionLimitMs: Long? = null,
        val trafficPolicy: TrafficPolicy? = null
    )

    sealed class ConfigSource {
        data object Default : ConfigSource()

        data class Raw(val value: String) : ConfigSource()

        data class SocksCountry(val country: String) : ConfigSource()
    }

    enum class ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED
    }

    /**
     * Value sent to connection observers; notifyConnectionObservers compares whole instances to
     * drop repeats. USER_REQUESTED disconnects and the plain reason-less disconnect carry no
     * message text.
     */
    data class ConnectionEvent(
        val state: ConnectionState,
        val reason: GoxBoxVpnDisconnectReason? = null,
        val message: String? = null,
        val notificationMessage: String? = null
    )

    /**
     * While a countdown runs, elapsedMs plus remainingMs equals the session total;
     * clearRuntimeSessionState resets elapsed to 0 but keeps the last remaining value.
     */
    data class UsageTimeInfo(
        val elapsedMs: Long,
        val remainingMs: Long
    )

    /**
     * Filled field for field from GoxBoxVpnEngine.VpnTrafficUsage by toSdk.
     */
    data class TrafficUsage(
        val rxBytes: Long,
        val txBytes: Long,
        val interfaceName: String?,
        val startTimeMs: Long,
        val endTimeMs: Long
    ) {
        /**
         * Sum of both directions, e.g. rxBytes 3_000 and txBytes 1_000 give 4_000.
         */
        val totalBytes: Long
            get() = rxBytes + txBytes
    }

    /**
     * Snapshot published on runtimeState; every writer replaces it with a copy() of the current
     * value, changing only its own fields.
     */
    data class RuntimeState(
        val status: GoxBoxStatus = GoxBoxStatus.Stopped,
        val disconnectReason: GoxBoxVpnDisconnectReason? = null,
        val sessionElapsedMs: Long = 0L,
        val sessionRemainingMs: Long = 0L,
        val trafficUsage: TrafficUsage? = null,
        val trafficLimitEvent: TrafficLimitEvent? = null
    )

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
    )

    /**
     * Built from the engine's event by toSdk; handleVpnStateEvent clears it on Started, and on
     * Stopped unless the stop reason is TRAFFIC_LIMIT_REACHED.
     */
    data class TrafficLimitEvent(
        val trigger: TrafficLimitTrigger,
        val state: TrafficLimitState,
        val sessionUsedBytes: Long
    )

    data class ConnectRequest(
        val config: Config? = null
    )

    /**
     * Translated one to one into GoxBoxVpnEngine.TrafficLimitConfig by mapSdkTrafficPolicy.
     */
    sealed class TrafficPolicy {
        data object Disabled : TrafficPolicy()

        /**
         * Byte limits and intervals go to the engine unchanged; checkIntervalMs defaults to 5_000
         * and enforceDelayMs to 0.
         */
        data class Enabled(
            val firstSessionLimitBytes: Long,
            val decrementBytes: Long,
            val minSessionLimitBytes: Long,
            val checkIntervalMs: Long = 5_000L,
            val enforceDelayMs: Long = 0L
        ) : TrafficPolicy()
    }

    /**
     * Emitted on alerts for engine alert callbacks and for a denied VPN permission prompt.
     */
    data class AlertEvent(
        val type: GoxBoxAlert,
        val message: String?
    )

    /**
     * Selects how traffic is handed to Android VPN.
     */
    enum class TunnelMode {
        SING_BOX_TUN,
        HEV_SOCKS
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; used for rule-country
     * resolution and for the work after permission is granted.
     */
    private val sdkScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    //真实运行环境
    @Volatile
    private var currentConfig = Config()

    /**
     * Set once by initializeSdk; together with requestedRuleCountry being "AUTO" it decides
     * whether connecting must wait for rule-country resolution.
     */
    @Volatile
    internal var bServerRules: Boolean = false
        private set

    /**
     * Trimmed and upper-cased with Locale.US, null when blank, so " auto " is stored as "AUTO".
     */
    @Volatile
    internal var requestedRuleCountry: String? = null
        private set

    /**
     * Null for AUTO until prepareRuleCountryForConnect sets it; reset to null for AUTO on each
     * disconnectService call and on each stop that follows Starting or Started.
     */
    @Volatile
    internal var effectiveRuleCountry: String? = null
        private set

    /**
     * Lets connectService skip AUTO resolution on its retry; cleared whenever the generation is
     * bumped.
     */
    @Volatile
    internal var ruleCountryPrepared: Boolean = false
        private set

    /**
     * Bumped by each prepare call, each disconnectService and each Stopped that follows Starting
     * or Started; a prepare whose captured value no longer matches drops its result.
     */
    internal val ruleCountryGeneration = AtomicInteger(0)

    @Volatile
    internal var tunnelMode: TunnelMode = TunnelMode.SING_BOX_TUN
        private set

    /**
     * Stored by setBypassPackageNames as a trimmed, de-duplicated set with no blank names.
     */
    @Volatile
    internal var bypassPackageNames: Set<String> = emptySet()
        private set
    //业务API对外
    internal val _runtimeState = MutableStateFlow(RuntimeState())
    /**
     * Read-only view; its initial value is Stopped with no session or traffic data.
     */
    val runtimeState: StateFlow<RuntimeState> = _runtimeState.asStateFlow()

    /**
     * No replay: tryEmit drops an alert when nobody collects, and also when collectors lag and the
     * 8 extra slots are full.
     */
    private val _alerts = MutableSharedFlow<AlertEvent>(extraBufferCapacity = 8)
    val alerts: SharedFlow<AlertEvent> = _alerts.asSharedFlow()

    /**
     * Same buffering as alerts; callers that subscribe late can read lastDiagnosticReport instead.
     */
    internal val _diagnostics = MutableSharedFlow<GoxBoxDiagnostics.Report>(extraBufferCapacity = 8)
    val diagnostics: SharedFlow<GoxBoxDiagnostics.Report> = _diagnostics.asSharedFlow()

    /**
     * Engine status updates with 16 buffered slots; tryEmit drops updates while collectors lag and
     * the buffer is full.
     */
    internal val _speed = MutableSharedFlow<StatusMessage>(extraBufferCapacity = 16)
    val speed: SharedFlow<StatusMessage> = _speed.asSharedFlow()

    /**
     * Cleared on each Starting status, so a report from an earlier session is not returned.
     */
    @Volatile
    internal var lastDiagnosticReportValue: GoxBoxDiagnostics.Report? = null

    @Volatile
    private var initialized = false

    /**
     * True from a connect or reconnect request until the tunnel reaches Started, the request fails
     * or is denied, or session state is cleared. While false, a Stopped that follows Stopped
     * yields no connection event.
     */
    @Volatile
    private var hasPendingConnectionRequest = false

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Owners are held weakly, with one listener per owner in each map: registering the same owner
     * again replaces its listener. Entries are also removed on ON_DESTROY.
     */
    private val connectionObservers = Collections.synchronizedMap(
        WeakHashMap<LifecycleOwner, (ConnectionEvent) -> Unit>()
    )
    private val trafficUsageObservers = Collections.synchronizedMap(
        WeakHashMap<LifecycleOwner, (TrafficUsage) -> Unit>()
    )
    private val usageTimeObservers = Collections.synchronizedMap(
        WeakHashMap<LifecycleOwner, (UsageTimeInfo) -> Unit>()
    )

    //一些实际内部逻辑需要 自己的运行时参数
    @Volatile
    private var lastServiceStatus = GoxBoxStatus.Stopped

    /**
     * Until the first engine state event, a Stopped status reports no current connection event.
     */
    @Volatile
    private var hasVpnStateEvent = false

    /**
     * Last event handed to connection observers; an equal new event is dropped.
     * observeConnectionEvents also sets it when replaying the current state.
     */
    @Volatile
    private var lastDispatchedConnectionEvent: ConnectionEvent? = null

    /**
     * Only one countdown runs at a time, because restartSessionCountdown cancels the previous one
     * first.
     */
    @Volatile
    private var sessionTimer: CountDownTimer? = null

    /**
     * Wall-clock end of the session in ms; it is 0 when no session is active, and then
     * extendConnectionSession refuses.
     */
    @Volatile
    private var sessionExpiryTimeMs = 0L

    /**
     * Full session length including extensions; elapsed time is derived as total minus remaining.
     */
    @Volatile
    private var sessionTotalMs = 0L

    /**
     * Called from handleVpnStateEvent when a stop carries TIME_LIMIT_REACHED; its exceptions are
     * printed and swallowed.
     */
    private var sessionTimeExhaustedListener: (() -> Unit)? = null

    /**
     * Runs its body once per process through double-checked locking on initialized, so later calls
     * change nothing even with other arguments. Any Throwable is printed and swallowed.
     */
    @JvmOverloads
    fun initializeSdk(
        app: Application,
        notifyClass: Class<*>,
        engineConfig: String,
        bServerRules: Boolean = false,
        tunnelMode: TunnelMode = TunnelMode.SING_BOX_TUN,
        ruleCountry: String? = null
    ) {
        try {
            if (!initialized) {
                synchronized(this) {
                    if (!initialized) {
                        this.bServerRules = bServerRules
                        this.tunnelMode = tunnelMode
                        requestedRuleCountry = ruleCountry?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotEmpty() }
                        // AUTO leaves the effective country null until
                        // prepareRuleCountryForConnect resolves it; any other value is normalized
                        // at once.
                        effectiveRuleCountry =
                            if (requestedRuleCountry != "AUTO") {
                                GoxBoxRuleCountryResolver.normalize(requestedRuleCountry)
                            } else {
                                null
                            }
                        // Resolution is warmed up early only in the case where connecting will
                        // need it.
                        if (bServerRules && requestedRuleCountry == "AUTO") {
                            GoxBoxRuleCountryResolver.prewarm(app)
                        }
                        initialized = true
                        GoxBoxVpnEngine.instance.attachApplication(app)
                        GoxBoxVpnEngine.instance.start(app, notifyClass)
                        registerInternalCallbacks()
                        bindRuntimeConfig(app, engineConfig)
                        // Seeds the status from the engine without setting hasVpnStateEvent, so a
                        // Stopped status here still reads as no current connection.
                        _runtimeState.value = _runtimeState.value.copy(
                            status = GoxBoxVpnEngine.vpnStatus
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun bindRuntimeConfig(context: Context, engineConfig: String) {
        GoxBoxVpnEngine.instance.bindVpnEngineConfig(context, engineConfig)
    }

    /**
     * With emitCurrent, the current state is replayed to this listener only and recorded as last
     * dispatched. An equal event arriving right after is then sent to no observer.
     */
    fun observeConnectionEvents(
        owner: LifecycleOwner,
        emitCurrent: Boolean = true,
        listener: (ConnectionEvent) -> Unit
    ) {
        registerObserver(connectionObservers, owner, listener)
        if (emitCurrent) {
            currentObservedConnectionEvent()?.let { current ->
                lastDispatchedConnectionEvent = current
                dispatchToMainThread {
                    listener(current)
                }
            }
        }
    }

    /**
     * Falls back to DISCONNECTED with UNKNOWN when nothing has been observed yet; in that case
     * getCurrentConnectionStatus returns null.
     */
    fun getCurrentConnectionSnapshot(): ConnectionEvent {
        return currentObservedConnectionEvent()
            ?: ConnectionEvent(
                state = ConnectionState.DISCONNECTED,
                reason = GoxBoxVpnDisconnectReason.UNKNOWN
            )
    }

    fun getCurrentConnectionStatus(): ConnectionState? {
        return currentObservedConnectionEvent()?.state
    }

    fun lastDiagnosticReport(): GoxBoxDiagnostics.Report? = lastDiagnosticReportValue

    /**
     * Replays the last traffic sample only if one has arrived since initialization.
     */
    fun observeTrafficUsageEvents(
        owner: LifecycleOwner,
        emitCurrent: Boolean = true,
        listener: (TrafficUsage) -> Unit
    ) {
        registerObserver(trafficUsageObservers, owner, listener)
        if (emitCurrent) {
            _runtimeState.value.trafficUsage?.let { current ->
                dispatchToMainThread {
                    listener(current)
                }
            }
        }
    }

    /**
     * Replays the current elapsed and remaining values even when both are 0.
     */
    fun observeUsageTimeEvents(
        owner: LifecycleOwner,
        emitCurrent: Boolean = true,
        sessionRemainingMs: Long = 3_000L,
        listener: (UsageTimeInfo) -> Unit
    ) {
        registerObserver(usageTimeObservers, owner, listener)
        if (emitCurrent) {
            dispatchToMainThread {
                listener(
                    UsageTimeInfo(
                        elapsedMs = _runtimeState.value.sessionElapsedMs,
                        remainingMs = _runtimeState.value.sessionRemainingMs
                    )
                )
            }
        }
    }

    /**
     * Merges non-null fields, e.g. a held limit of 60_000 plus Config(sessionLimitMs = null) keeps
     * 60_000. The traffic policy is pushed on every call, and the config source is rebound
     * whenever it resolves. With no positive limit, session state is cleared, which cancels any
     * countdown and resets the pending-request flag that connectService has just set.
     */
    fun configureSdk(config: Config) {
        currentConfig = currentConfig.copy(
            configSource = config.configSource ?: currentConfig.configSource,
            sessionLimitMs = config.sessionLimitMs ?: currentConfig.sessionLimitMs,
            trafficPolicy = config.trafficPolicy ?: currentConfig.trafficPolicy
        )
        // The remaining time is shown before connecting, with elapsed starting at 0.
        currentConfig.sessionLimitMs?.takeIf { it > 0L }?.let {
            updateRuntimeSessionState(elapsedMs = 0L, remainingMs = it)
        }
        resolveRuntimeConfigSource(currentConfig.configSource)?.let { config ->
            GoxBoxVpnEngine.instance.bindVpnBoxConfig(config)
        }
        GoxBoxVpnEngine.instance.setTrafficPolicyConfig(
            mapSdkTrafficPolicy(currentConfig.trafficPolicy)
        )
        if ((currentConfig.sessionLimitMs ?: 0L) <= 0L) {
            clearRuntimeSessionState()
        }
    }

    /**
     * Package names that bypass the VPN tunnel.
     */
    fun setBypassPackageNames(packageNames: Collection<String>) {
        // e.g. [" a ", "", "a"] becomes {"a"}.
        bypassPackageNames = packageNames
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    /**
     * Resolves the effective rule country before connecting.
     * Returns false when a newer request or a disconnect superseded this one.
     */
    suspend fun prepareRuleCountryForConnect(): Boolean {
        // The captured generation identifies this request; any later bump means it was superseded.
        val generation = ruleCountryGeneration.incrementAndGet()
        ruleCountryPrepared = false
        val country = requestedRuleCountry
        // Only AUTO together with bServerRules runs the blocking resolution, and it runs on the IO
        // dispatcher.
        val effective = if (bServerRules && country == "AUTO") {
            withContext(Dispatchers.IO) {
                GoxBoxRuleCountryResolver.prepareRuleCountryResolved()
            }
        } else {
            GoxBoxRuleCountryResolver.normalize(country)
        }
        // Checked after the suspension, so a disconnect or a newer prepare during resolution
        // discards this result without touching state.
        if (generation != ruleCountryGeneration.get()) {
            return false
        }
        effectiveRuleCountry = effective
        ruleCountryPrepared = true
        return true
    }

    /**
     * Start VPN anytime after SDK is initialized.
     *
     * Uses [activity.applicationContext] only for [VpnService.prepare] — not for requestPermission.
     * When permission is missing, launches [permissionLauncher] (register it in the Activity).
     */
    fun connectService(
        activity: Activity,
        permissionLauncher: ActivityResultLauncher<Intent>,
        request: ConnectRequest? = null,
        onPermissionDenied: ((String?) -> Unit)? = null
    ): Boolean {
        // On the first pass for AUTO, resolution is started and false is returned. If it is not
        // superseded, connectService runs again on Main, finds ruleCountryPrepared true and
        // continues. The caller is not told when that retry happens.
        if (
            bServerRules &&
            requestedRuleCountry == "AUTO" &&
            !ruleCountryPrepared
        ) {
            // Resolve the rule country first, then retry the connect on the main thread
            sdkScope.launch {
                if (prepareRuleCountryForConnect()) {
                    withContext(Dispatchers.Main) {
                        connectService(
                            activity = activity,
                            permissionLauncher = permissionLauncher,
                            request = request,
                            onPermissionDenied = onPermissionDenied
                        )
                    }
                }
            }
            return false
        }
        // Set before the permission check so that a later Stopped is reported rather than
        // suppressed by mapVpnConnectionEvent.
        hasPendingConnectionRequest = true
        request?.config?.let { configureSdk(it) }
        // VpnService.prepare returns null when consent is already held, otherwise an Intent for
        // the system dialog; a throw is treated as a denial.
        val prepareIntent = try {
            VpnService.prepare(activity.applicationContext)
        } catch (e: Throwable) {
            hasPendingConnectionRequest = false
            onPermissionDenied?.invoke(e.message)
            return false
        }
        // Returns false while waiting for consent; the launcher's result must be passed to
        // handlePrepareResult to continue.
        if (prepareIntent != null) {
            permissionLauncher.launch(prepareIntent)
            return false
        }
        // True only when the engine start was requested directly, without a dialog.
        GoxBoxVpnEngine.instance.startVpnServiceEngine()
        return true
    }

    /**
     * Call from [androidx.activity.result.ActivityResultCallback] after system VPN dialog returns.
     */
    fun handlePrepareResult(granted: Boolean, message: String? = null) {
        // Granted work runs on sdkScope; a denial clears the pending flag and emits
        // RequestVPNPermission on alerts.
        if (granted) {
            sdkScope.launch {
                handlePrepareGranted()
            }
        } else {
            hasPendingConnectionRequest = false
            _alerts.tryEmit(AlertEvent(GoxBoxAlert.RequestVPNPermission, message))
        }
    }

    /**
     * Invalidates any rule-country resolution in flight and, for AUTO, forgets the resolved
     * country, so the next connect resolves again.
     */
    fun disconnectService(reason: GoxBoxVpnDisconnectReason = GoxBoxVpnDisconnectReason.UNKNOWN) {
        ruleCountryGeneration.incrementAndGet()
        ruleCountryPrepared = false
        if (requestedRuleCountry == "AUTO") {
            effectiveRuleCountry = null
        }
        GoxBoxVpnEngine.instance.stop(reason)
    }

    /**
     * Marks a request as pending so a Stopped reported while reconnecting is not suppressed.
     */
    fun reconnectService() {
        hasPendingConnectionRequest = true
        GoxBoxVpnEngine.instance.reconnectService()
    }

    fun setSessionTimeExhaustedListener(listener: (() -> Unit)?) {
        sessionTimeExhaustedListener = listener
    }

    /**
     * Stores a positive limit for the next Started; a countdown already running keeps its length.
     * Values of 0 or less are ignored.
     */
    fun updateSessionLimit(sessionLimitMs: Long) {
        if (sessionLimitMs <= 0L) {
            return
        }
        currentConfig = currentConfig.copy(sessionLimitMs = sessionLimitMs)
    }

    /**
     * Adds time only to a live session. E.g. total 60_000 with 20_000 left plus 30_000 gives total
     * 90_000, remaining 50_000 and elapsed 40_000. Returns false for a non-positive extraMs, an
     * expired session or no session.
     */
    fun extendConnectionSession(extraMs: Long): Boolean {
        if (extraMs <= 0L) {
            return false
        }
        val now = System.currentTimeMillis()
        if (sessionExpiryTimeMs <= now || sessionTotalMs <= 0L) {
            return false
        }
        sessionExpiryTimeMs += extraMs
        sessionTotalMs += extraMs
        restartSessionCountdown(
            totalMs = sessionTotalMs,
            remainingMs = (sessionExpiryTimeMs - now).coerceAtLeast(0L)
        )
        return true
    }

    fun provideCurrentSelectedProxyNode(): ProxyNode? {
        return GoxBoxVpnEngine.instance.provideVpnProxyNode()
    }

    /**
     * Reads the engine's snapshot directly rather than _runtimeState.
     */
    fun getLastObservedTrafficUsage(): TrafficUsage? {
        return GoxBoxVpnEngine.instance.getLastTrafficUsageSnapshot()?.toSdk()
    }

    /**
     * Writes into the given Intent and returns it for chaining; resolveNotificationSource reads
     * the source back.
     */
    fun putNotificationMetadata(intent: Intent, source: String, id: Int, channel: String): Intent {
        intent.putExtra(EXTRA_NOTIFY_SOURCE, source)
        intent.putExtra(EXTRA_NOTIFY_ID, id)
        intent.putExtra(EXTRA_NOTIFY_CHANNEL, channel)
        return intent
    }

    /**
     * Returns the trimmed source, or an empty result when the intent or the extra is missing.
     */
    fun resolveNotificationSource(intent: Intent?): String {
        return intent?.getStringExtra(EXTRA_NOTIFY_SOURCE)?.trim().orEmpty()
    }

    /**
     * Connects each engine callback to its SDK outlet. State events go to handleVpnStateEvent;
     * alerts, diagnostics and speed go to their flows; traffic samples go to both _runtimeState
     * and the traffic observers.
     */
    private fun registerInternalCallbacks() {
        GoxBoxVpnEngine.instance.setVpnStateEventCallback { event ->
            handleVpnStateEvent(event)
        }
        GoxBoxVpnEngine.instance.setVpnAlertEventCallback { type, message ->
            _alerts.tryEmit(AlertEvent(type, message))
        }
        GoxBoxVpnEngine.instance.setConnectivityReportCallback(
            object : GoxBoxVpnEngine.VpnConnectivityReportCallback {
                override fun onVpnConnectivityReport(report: GoxBoxDiagnostics.Report) {
                    // Stored before emitting, so lastDiagnosticReport matches what collectors have
                    // just received.
                    lastDiagnosticReportValue = report
                    _diagnostics.tryEmit(report)
                }
            }
        )
        GoxBoxVpnEngine.instance.setStatusUpdateCallback(
            object : GoxBoxVpnEngine.VpnUpdateStatusCallback {
                override fun onUpdate(status: StatusMessage) {
                    _speed.tryEmit(status)
                }
            }
        )
        GoxBoxVpnEngine.instance.setTrafficLimitEventCallback(TrafficLimitCallback())
        GoxBoxVpnEngine.instance.setTrafficUsageCallback(
            object : GoxBoxVpnEngine.VpnTrafficCallback {
                override fun onVpnTrafficUsage(usage: GoxBoxVpnEngine.VpnTrafficUsage) {
                    val sdkUsage = usage.toSdk()
                    _runtimeState.value = _runtimeState.value.copy(trafficUsage = sdkUsage)
                    notifyTrafficObservers(sdkUsage)
                }
            }
        )
    }

    /**
     * Records the new status first but passes the old one on to mapVpnConnectionEvent. E.g.
     * Started followed by Stopped with no reason yields DISCONNECTED with UNKNOWN and its
     * messages.
     */
    private fun handleVpnStateEvent(event: GoxBoxVpnStateEvent) {
        hasVpnStateEvent = true
        val oldStatus = lastServiceStatus
        lastServiceStatus = event.status
        _runtimeState.value = _runtimeState.value.copy(
            status = event.status,
            disconnectReason = event.disconnectReason,
            trafficLimitEvent = if (event.status == GoxBoxStatus.Started) {
                null
            } else {
                _runtimeState.value.trafficLimitEvent
            }
        )
        // Observers are notified before the countdown and rule-country side effects below run.
        mapVpnConnectionEvent(event, oldStatus)?.let { notifyConnectionObservers(it) }
        when (event.status) {
            GoxBoxStatus.Starting -> {
                lastDiagnosticReportValue = null
            }

            GoxBoxStatus.Started -> {
                // Starts timing and clears the pending flag; with no positive limit this
                // disconnects at once with TIME_LIMIT_REACHED.
                startSessionCountdown()
            }

            GoxBoxStatus.Stopped -> {
                // Only a stop that ends a start attempt or a session invalidates rule-country
                // resolution; a repeated Stopped does not.
                if (oldStatus == GoxBoxStatus.Started || oldStatus == GoxBoxStatus.Starting) {
                    ruleCountryGeneration.incrementAndGet()
                    ruleCountryPrepared = false
                    if (requestedRuleCountry == "AUTO") {
                        effectiveRuleCountry = null
                    }
                }
                if (event.disconnectReason == GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED) {
                    runCatching {
                        sessionTimeExhaustedListener?.invoke()
                    }.onFailure { it.printStackTrace() }
                }
                clearRuntimeSessionState()
                // Keeps the traffic-limit event only when it explains this stop.
                if (event.disconnectReason != GoxBoxVpnDisconnectReason.TRAFFIC_LIMIT_REACHED) {
                    _runtimeState.value = _runtimeState.value.copy(trafficLimitEvent = null)
                }
            }

            else -> {}
        }
    }

    /**
     * Returns the config string to bind, or null to leave the bound config unchanged. Default sets
     * country US on a socks URL; SocksCountry applies its own country but returns null for a
     * non-socks engine config.
     */
    private fun resolveRuntimeConfigSource(configSource: ConfigSource?): String? {
        return when (configSource) {
            null, ConfigSource.Default -> {
                val currentConfig = GoxBoxVpnEngine.instance.provideVpnEngineConfig()
                if (currentConfig.startsWith("socks5://") || currentConfig.startsWith("socks://")) {
                    GoxBoxConfigGenerator.replaceSocksCountryCode(currentConfig, "US")
                } else {
                    currentConfig
                }
            }

            is ConfigSource.Raw -> configSource.value
            is ConfigSource.SocksCountry -> {
                val currentConfig = GoxBoxVpnEngine.instance.provideVpnEngineConfig()
                if (currentConfig.startsWith("socks5://") || currentConfig.startsWith("socks://")) {
                    GoxBoxConfigGenerator.replaceSocksCountryCode(
                        currentConfig,
                        configSource.country
                    )
                } else {
                    null
                }
            }
        }
    }

    /**
     * Stopped cases are checked in order. Stopped after Stopped with nothing pending gives null;
     * with a request pending and no reason, a plain DISCONNECTED. Any reason maps to its own
     * event, and a reason-less stop after any other status becomes UNKNOWN with messages. Other
     * statuses give null.
     */
    private fun mapVpnConnectionEvent(
        event: GoxBoxVpnStateEvent,
        previousStatus: GoxBoxStatus
    ): ConnectionEvent? {
        return when (event.status) {
            GoxBoxStatus.Starting -> {
                ConnectionEvent(state = ConnectionState.CONNECTING)
            }

            GoxBoxStatus.Started -> {
                ConnectionEvent(state = ConnectionState.CONNECTED)
            }

            GoxBoxStatus.Stopped -> {
                val reason = event.disconnectReason
                when {
                    previousStatus == GoxBoxStatus.Stopped && !hasPendingConnectionRequest -> null
                    reason == null && previousStatus == GoxBoxStatus.Stopped -> {
                        ConnectionEvent(state = ConnectionState.DISCONNECTED)
                    }

                    reason != null -> {
                        when (reason) {
                            GoxBoxVpnDisconnectReason.USER_REQUESTED -> {
                                ConnectionEvent(
                                    state = ConnectionState.DISCONNECTED,
                                    reason = reason
                                )
                            }

                            GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED -> {
                                ConnectionEvent(
                                    state = ConnectionState.DISCONNECTED,
                                    reason = reason,
                                    message = GoxBoxVpnEngine.application.getString(R.string.tips_time_limit),
                                    notificationMessage = GoxBoxVpnEngine.application.getString(R.string.notify_content_time)
                                )
                            }

                            GoxBoxVpnDisconnectReason.TRAFFIC_LIMIT_REACHED -> {
                                ConnectionEvent(
                                    state = ConnectionState.DISCONNECTED,
                                    reason = reason,
                                    message = GoxBoxVpnEngine.application.getString(R.string.tips_traffic_limit),
                                    notificationMessage = GoxBoxVpnEngine.application.getString(R.string.notify_content_limit)
                                )
                            }

                            GoxBoxVpnDisconnectReason.UNKNOWN -> {
                                ConnectionEvent(
                                    state = ConnectionState.DISCONNECTED,
                                    reason = reason,
                                    message = GoxBoxVpnEngine.application.getString(R.string.tips_unknown_disconnect),
                                    notificationMessage = GoxBoxVpnEngine.application.getString(R.string.notify_content_unknown)
                                )
                            }
                        }
                    }

                    else -> {
                        ConnectionEvent(
                            state = ConnectionState.DISCONNECTED,
                            reason = reason ?: GoxBoxVpnDisconnectReason.UNKNOWN,
                            message = GoxBoxVpnEngine.application.getString(R.string.tips_unknown_disconnect),
                            notificationMessage = GoxBoxVpnEngine.application.getString(R.string.notify_content_unknown)
                        )
                    }
                }
            }

            else -> null
        }
    }

    /**
     * Null is treated like Disabled, so an unset policy turns limits off in the engine.
     */
    private fun mapSdkTrafficPolicy(policy: TrafficPolicy?): GoxBoxVpnEngine.TrafficLimitConfig {
        return when (policy) {
            TrafficPolicy.Disabled, null -> GoxBoxVpnEngine.TrafficLimitConfig.Disabled
            is TrafficPolicy.Enabled -> GoxBoxVpnEngine.TrafficLimitConfig.Enabled(
                firstSessionLimitBytes = policy.firstSessionLimitBytes,
                decrementBytes = policy.decrementBytes,
                minSessionLimitBytes = policy.minSessionLimitBytes,
                checkIntervalMs = policy.checkIntervalMs,
                enforceDelayMs = policy.enforceDelayMs
            )
        }
    }

    internal fun GoxBoxVpnEngine.VpnTrafficUsage.toSdk(): TrafficUsage {
        return TrafficUsage(
            rxBytes = rxBytes,
            txBytes = txBytes,
            interfaceName = interfaceName,
            startTimeMs = startTimeMs,
            endTimeMs = endTimeMs
        )
    }

    /**
     * Maps each trigger to the SDK enum of the same name and copies the state values unchanged.
     */
    internal fun GoxBoxVpnEngine.TrafficLimitEvent.toSdk(): TrafficLimitEvent {
        val mappedTrigger = when (trigger) {
            GoxBoxVpnEngine.TrafficLimitTrigger.DAILY_LIMIT_REACHED -> TrafficLimitTrigger.DAILY_LIMIT_REACHED
            GoxBoxVpnEngine.TrafficLimitTrigger.SESSION_LIMIT_REACHED -> TrafficLimitTrigger.SESSION_LIMIT_REACHED
        }
        val mappedState = TrafficLimitState(
            sessionIndex = state.sessionIndex,
            dailyUsedBytes = state.dailyUsedBytes,
            dailyRemainingBytes = state.dailyRemainingBytes,
            configuredSingleSessionBytes = state.configuredSingleSessionBytes,
            nextSingleSessionBytes = state.nextSingleSessionBytes
        )
        return TrafficLimitEvent(
            trigger = mappedTrigger,
            state = mappedState,
            sessionUsedBytes = sessionUsedBytes
        )
    }

    /**
     * Timing starts from the wall clock now; e.g. a 60_000 limit sets expiry to now + 60_000 and
     * shows 0 elapsed and 60_000 remaining.
     */
    private fun startSessionCountdown() {
        hasPendingConnectionRequest = false
        val sessionLimitMs = currentConfig.sessionLimitMs ?: 0L
        if (sessionLimitMs <= 0L) {
            updateRuntimeSessionState(0L, 0L)
            disconnectService(GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED)
            return
        }
        val now = System.currentTimeMillis()
        sessionTotalMs = sessionLimitMs
        sessionExpiryTimeMs = now + sessionLimitMs
        restartSessionCountdown(sessionTotalMs, sessionLimitMs)
    }

    /**
     * Ticks every 3_000 ms with elapsed = totalMs − millis, e.g. total 60_000 with 45_000 left
     * shows 15_000 elapsed. On finish it shows the full total and disconnects with
     * TIME_LIMIT_REACHED.
     */
    private fun restartSessionCountdown(totalMs: Long, remainingMs: Long) {
        stopSessionCountdown()
        if (totalMs <= 0L) {
            updateRuntimeSessionState(0L, 0L)
            return
        }
        val elapsedMs = (totalMs - remainingMs).coerceAtLeast(0L)
        updateRuntimeSessionState(elapsedMs, remainingMs)
        sessionTimer = object : CountDownTimer(remainingMs, 3_000L) {
            override fun onTick(millis: Long) {
                updateRuntimeSessionState(
                    elapsedMs = (totalMs - millis).coerceAtLeast(0L),
                    remainingMs = millis
                )
            }

            override fun onFinish() {
                sessionTimer = null
                updateRuntimeSessionState(elapsedMs = totalMs, remainingMs = 0L)
                disconnectService(GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED)
            }
        }.start()
    }

    /**
     * Does nothing when no timer is running.
     */
    internal fun stopSessionCountdown() {
        sessionTimer?.cancel()
        sessionTimer = null
    }

    /**
     * Resets elapsed to 0 but keeps the last remaining value, so observers still see what was
     * left.
     */
    private fun clearRuntimeSessionState() {
        hasPendingConnectionRequest = false
        stopSessionCountdown()
        sessionTotalMs = 0L
        sessionExpiryTimeMs = 0L
        updateRuntimeSessionState(
            elapsedMs = 0L,
            remainingMs = _runtimeState.value.sessionRemainingMs.coerceAtLeast(0L)
        )
    }

    /**
     * Skips both the state write and the observer calls when neither value changed, so repeated
     * clears do not re-notify.
     */
    internal fun updateRuntimeSessionState(elapsedMs: Long, remainingMs: Long) {
        if (
            _runtimeState.value.sessionElapsedMs == elapsedMs &&
            _runtimeState.value.sessionRemainingMs == remainingMs
        ) {
            return
        }
        _runtimeState.value = _runtimeState.value.copy(
            sessionElapsedMs = elapsedMs,
            sessionRemainingMs = remainingMs
        )
        notifyUsageTimeObservers(
            UsageTimeInfo(
                elapsedMs = elapsedMs,
                remainingMs = remainingMs
            )
        )
    }

    /**
     * Rebuilds the current event from _runtimeState. A Stopped that mapVpnConnectionEvent would
     * suppress still returns DISCONNECTED with the stored reason.
     */
    private fun currentObservedConnectionEvent(): ConnectionEvent? {
        val state = _runtimeState.value
        // Before any engine event, an initial Stopped is not reported as a disconnect.
        if (!hasVpnStateEvent && state.status == GoxBoxStatus.Stopped) {
            return null
        }
        return when (state.status) {
            GoxBoxStatus.Starting -> ConnectionEvent(ConnectionState.CONNECTING)
            GoxBoxStatus.Started -> ConnectionEvent(ConnectionState.CONNECTED)
            GoxBoxStatus.Stopped -> {
                mapVpnConnectionEvent(
                    GoxBoxVpnStateEvent(
                        status = GoxBoxStatus.Stopped,
                        disconnectReason = state.disconnectReason
                    ),
                    previousStatus = lastServiceStatus
                ) ?: ConnectionEvent(
                    state = ConnectionState.DISCONNECTED,
                    reason = state.disconnectReason
                )
            }

            else -> null
        }
    }

    /**
     * Drops an event equal to the last one sent; e.g. two consecutive CONNECTED events notify
     * once.
     */
    private fun notifyConnectionObservers(event: ConnectionEvent) {
        if (lastDispatchedConnectionEvent == event) {
            return
        }
        lastDispatchedConnectionEvent = event
        notifyObservers(connectionObservers, event)
    }

    internal fun notifyTrafficObservers(usage: TrafficUsage) {
        notifyObservers(trafficUsageObservers, usage)
    }

    private fun notifyUsageTimeObservers(info: UsageTimeInfo) {
        notifyObservers(usageTimeObservers, info)
    }

    /**
     * Each registration adds its own lifecycle observer, which removes the owner's entry and then
     * itself on ON_DESTROY.
     */
    private fun <T> registerObserver(
        target: MutableMap<LifecycleOwner, (T) -> Unit>,
        owner: LifecycleOwner,
        listener: (T) -> Unit
    ) {
        target[owner] = listener
        // Drop the listener once its owner is destroyed
        owner.lifecycle.addObserver(
            object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        target.remove(source)
                        source.lifecycle.removeObserver(this)
                    }
                }
            }
        )
    }

    /**
     * Copies the listeners under the map's lock, which iterating a synchronizedMap view requires.
     * They are then called outside the lock on the main thread, so a listener may register or
     * remove observers.
     */
    private fun <T> notifyObservers(
        target: MutableMap<LifecycleOwner, (T) -> Unit>,
        value: T
    ) {
        val listeners = synchronized(target) { target.values.toList() }
        if (listeners.isEmpty()) {
            return
        }
        dispatchToMainThread {
            listeners.forEach { listener -> listener(value) }
        }
    }

    /**
     * Runs inline when already on the main thread, keeping the caller's order; otherwise posts to
     * the main looper.
     */
    private fun dispatchToMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * Intent extra keys written by putNotificationMetadata.
     */
    const val EXTRA_NOTIFY_SOURCE = "ss_extra_notify_source"
    const val EXTRA_NOTIFY_ID = "ss_extra_notify_id"
    const val EXTRA_NOTIFY_CHANNEL = "ss_extra_notify_channel"

    /**
     * Passes the Intent from VpnService.prepare straight through and reports true only for
     * RESULT_OK; that Boolean is what handlePrepareResult takes.
     */
    class PrepareService : ActivityResultContract<Intent, Boolean>() {
        override fun createIntent(context: Context, input: Intent): Intent = input
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return resultCode == Activity.RESULT_OK
        }
    }
}
