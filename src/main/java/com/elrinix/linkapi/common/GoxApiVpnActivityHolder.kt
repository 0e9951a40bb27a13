/*
 * Connects one Android activity to the VPN SDK (GoxBoxVpnSdk), the ad SDK (GoxApiSdk), remote
 * config and analytics. The host calls startInterfaceView to subscribe to app-lifecycle and
 * node-change events and to register SDK observers, and initializeAdSource to start ads and apply
 * remote traffic limits. To connect, startServiceForSelectedNode configures the SDK from the local
 * node and connects. Connection events then drive handleVpnStatus, and diagnostic reports drive a
 * one-shot connect probe that ends in a delayed success step. connectProbeHandled and
 * connectGeneration are shared across these callbacks so that work from an earlier connection
 * attempt is dropped, and the remaining session time is saved to remote config on every usage tick
 * and on every stop.
 */
package com.elrinix.linkapi.common

import android.Manifest
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.elrinix.linkapi.api.GoxApiConfig
import com.elrinix.linkapi.api.GoxApiCore
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiIpManager
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.GoxApiSdk
import com.elrinix.linkapi.api.analytics.AdLogType
import com.elrinix.linkapi.api.analytics.GoxApiAnalyticsLogger
import com.elrinix.linkapi.api.analytics.GoxApiVpnTelemetry
import com.elrinix.linkapi.api.analytics.VpnConnectStatus
import com.elrinix.linkapi.api.analytics.VpnSource
import com.elrinix.linkapi.api.analytics.VpnType
import com.elrinix.linkapi.api.data.AdPlacement
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.data.SceneType
import com.elrinix.linkapi.api.utils.GoxApiAppUtils
import com.elrinix.linkapi.api.utils.GoxApiPrefs
import com.elrinix.linkapi.api.viewmodel.GoxApiUserViewModel
import com.elrinix.linkbox.common.GoxBoxConfig
import com.elrinix.linkbox.common.GoxBoxSpeedTest
import com.elrinix.linkbox.common.bean.GoxBoxStatus
import com.elrinix.linkbox.common.event.GoxBoxEventCenter
import com.elrinix.linkbox.common.event.data.GoxBoxLifeObserverEvent
import com.elrinix.linkbox.common.event.data.GoxBoxNodeChangeEvent
import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason
import com.elrinix.linkbox.core.GoxBoxDiagnostics
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.elrinix.linkbox.core.vparam.GoxBoxServiceNotification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * VPN 服务相关逻辑持有者。
 * 负责VPN服务启动与停止，以及VPN服务状态管理。
 */
internal class GoxApiVpnActivityHolder(
    private val activity: ComponentActivity,
    private val viewModelUser: GoxApiUserViewModel,
    private val callbacks: GoxApiCore.Callbacks,
) {
    /**
     * Simple class name of the hosting activity, exposed to callers; the methods below read
     * activity.javaClass.simpleName directly instead.
     */
    val sourceTag = activity.javaClass.simpleName
    /**
     * Cleared when a connection completes and set only when the ad bind reports back for the
     * current connection generation; volatile so a write on one thread is seen on others.
     */
    @Volatile
    private var sourceLoaded = false
    /**
     * The delayed post-connect job from handleVpnHasOk. It is cancelled on every CONNECTING and
     * DISCONNECTED status and in onDestroy, so at most one is pending.
     */
    private var connectOkJob: Job? = null
    @Volatile
    private var bShouldStopVpn = false
    /**
     * Elapsed milliseconds of the current session, taken from usage-time events; -1 means no usage
     * was reported. handleConnectStop sends session analytics only when this is above zero.
     */
    private var useVpnTime: Long = -1
    /**
     * Set on every stop and cleared on a completed connect; lastDisconnectFailed is passed to
     * trackDisconnectReason on stop and then cleared.
     */
    private var lastDisconnectReason: GoxBoxVpnDisconnectReason? = null
    private var lastDisconnectFailed = false
    /**
     * One-shot latch for the connect probe. CONNECTING sets it to false, the first probe
     * completion claims it with compareAndSet, and DISCONNECTED sets it to true so that late probe
     * results are ignored.
     */
    private val connectProbeHandled = AtomicBoolean(false)
    /**
     * Bumped on every CONNECTING and DISCONNECTED status. Delayed work captures the value and
     * quits if it has changed. Example: a job captures 3, a disconnect bumps the counter to 4, and
     * the job sees the mismatch after its 2500 ms wait and returns.
     */
    private val connectGeneration = AtomicInteger(0)

    /**
     * Launchers must be registered before the activity reaches STARTED, so this holder has to be
     * built early in the activity's life. The permission result is ignored.
     */
    private val notificationPermissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { }

    /**
     * Receives the VPN consent result from the SDK's prepare contract and reports it to the host
     * callbacks and to telemetry.
     */
    private val prepareLauncher = activity.registerForActivityResult(GoxBoxVpnSdk.PrepareService()) {
        callbacks.onVpnPermission(it)
        GoxApiVpnTelemetry.onPermissionResult(it)
    }

    /**
     * Event subscriptions are set up before the SDK observers and before the local node refresh.
     */
    fun startInterfaceView() {
        initViewModel()
        scheduleInit()
    }

    /**
     * Any exception from the view model is printed and swallowed.
     */
    internal fun requestUserInfo() {
        try {
            viewModelUser.requestUserInfo()
        } catch (t: Throwable) {t.printStackTrace() }
    }

    /**
     * lifecycleScope also cancels the job on destroy; clearing the field here stops later code
     * from touching the old job.
     */
    fun onDestroy() {
        connectOkJob?.cancel()
        connectOkJob = null
    }

    private fun scheduleInit() {
        try {
            observeVpnSdk()
            viewModelUser.tryRefreshLocalNode()
        } catch (t: Throwable) {t.printStackTrace() }
    }

    /**
     * The callback runs only from ready(), after the user guide trigger and the traffic-limit
     * config. If either of those throws, the callback is skipped because they share one try. The
     * click-threshold listener is registered at once, without waiting for ready.
     */
    fun initializeAdSource(callback: () -> Unit) {
        try {
            GoxApiSdk.getInstance().start(activity, object : GoxApiConfig.OnSSInitListener{
                override fun ready() {
                    try {
                        viewModelUser.triggerUserGuide(GoxApiRemoteConfig.getInstance().currentConfig.enableGuide)
                        applyTrafficLimitConfigFromRemote()
                        callback.invoke()
                    } catch (t: Throwable) {t.printStackTrace() }
                }
                override fun finish() {}
            })
            observeClickThreshold()
        } catch (t: Throwable) {t.printStackTrace() }
    }

    /**
     * Only the non-connect click threshold acts. It calls showInterSource with canLoad false, so
     * an interstitial appears only if one is already loaded; otherwise a load is started for a
     * later click.
     */
    private fun observeClickThreshold() {
        try {
            GoxApiClickHandle.setThresholdListener(object : GoxApiClickHandle.OnClickThresholdReachedListener {
                override fun onNonConnectClickReached() {
                    if (!activity.isDestroyed && !activity.isFinishing) {
                        if (GoxApiRemoteConfig.getInstance().isAdPlacementEnabled(AdPlacement.INTERS_NON_CONNECT_CLICK)) {
                            showInterSource(activity.javaClass.simpleName, false)
                        }
                    }
                }
                override fun onNodeClickReached() {}
            })
        } catch (t: Throwable) {t.printStackTrace() }
    }

    private fun observeVpnSdk() {
        // When the SDK reports that the session time is used up, the remaining time is reset from
        // remote config and pushed back as the new session limit.
        GoxBoxVpnSdk.setSessionTimeExhaustedListener {
            val msTime = GoxApiRemoteConfig.getInstance().resetRemainToAvailableTime()
            GoxBoxVpnSdk.updateSessionLimit(msTime)
        }

        GoxBoxVpnSdk.observeConnectionEvents(activity) { event ->
            handleConnectionEvent(event)
        }

        // Usage ticks. With remainingMs 0 and elapsedMs 5000, end is true, so 0 is shown and
        // nothing is saved. With both values at 0, the full use time is saved and shown. With
        // remainingMs 120000, that value is saved and shown.
        GoxBoxVpnSdk.observeUsageTimeEvents(activity) { data ->
            useVpnTime = data.elapsedMs
            val end = data.remainingMs <= 0 && data.elapsedMs > 0
            val remaining = if (data.remainingMs > 0) data.remainingMs else {
                if (end) 0 else GoxApiRemoteConfig.getInstance().provideUseTime()
            }
            if (!end) GoxApiRemoteConfig.getInstance().saveRemainTime(remaining)
            callbacks.provideTimeView()?.text = GoxBoxConfig.formatTime(remaining)
        }

        // Collected in lifecycleScope, so collection ends when the activity is destroyed.
        // Telemetry receives every report, but handling is skipped while the VPN is not connected.
        activity.lifecycleScope.launch {
            GoxBoxVpnSdk.diagnostics.collect { report ->
                GoxApiVpnTelemetry.onDiagnostic(report.ok, report.details)
                handleDiagnosticsReport(report)
            }
        }
    }

    /**
     * The host sees every raw event first; the reason is then passed along for each state, though
     * only the Stopped path uses it.
     */
    private fun handleConnectionEvent(event: GoxBoxVpnSdk.ConnectionEvent) {
        callbacks.onVpnStateChange(event)
        when (event.state) {
            GoxBoxVpnSdk.ConnectionState.CONNECTING -> handleVpnStatus(GoxBoxStatus.Starting, event.reason)
            GoxBoxVpnSdk.ConnectionState.CONNECTED -> handleVpnStatus(GoxBoxStatus.Started, event.reason)
            GoxBoxVpnSdk.ConnectionState.DISCONNECTED -> handleVpnStatus(GoxBoxStatus.Stopped, event.reason)
        }
    }

    /**
     * The SDK status is read at the moment the report arrives. A passing report completes the
     * probe, and a failing one is double-checked against the VPN exit IP.
     */
    private fun handleDiagnosticsReport(report: GoxBoxDiagnostics.Report) {
        if (!isCurrentConnected()) return
        if (report.ok) {
            completeConnectProbe(ok = true, report = report)
        } else {
            confirmConnectWithVpnIp(report)
        }
    }

    /**
     * The latch is re-checked inside the UI-thread block because another report may claim it while
     * the IP lookup runs. If the VPN is connected and has an exit IP, the probe succeeds with a
     * synthetic OK report. If it is still connected without one, nothing happens and a later
     * report decides. Only once the VPN is no longer connected does the original failure get
     * recorded.
     */
    private fun confirmConnectWithVpnIp(failedReport: GoxBoxDiagnostics.Report) {
        if (connectProbeHandled.get()) return
        GoxApiIpManager.getInstance().getVpnInfo { info ->
            activity.runOnUiThread {
                if (connectProbeHandled.get()) return@runOnUiThread
                if (isCurrentConnected() && GoxApiIpManager.hasVpnExitIp(info)) {
                    completeConnectProbe(
                        ok = true,
                        report = GoxBoxDiagnostics.Report(true, GoxBoxDiagnostics.Stage.OK, "VPN IP confirmed."),
                    )
                    return@runOnUiThread
                }
                if (isCurrentConnected()) return@runOnUiThread
                completeConnectProbe(ok = false, report = failedReport)
            }
        }
    }

    /**
     * Only the first caller to claim the latch reaches handleConnectProbeResult. A later success
     * only logs probe telemetry, and a later failure returns at once.
     */
    private fun completeConnectProbe(ok: Boolean, report: GoxBoxDiagnostics.Report) {
        val first = if (ok) {
            connectProbeHandled.compareAndSet(false, true)
        } else {
            if (!connectProbeHandled.compareAndSet(false, true)) {
                return
            }
            true
        }
        if (!ok && !first) return
        if (ok && !first) {
            GoxApiVpnTelemetry.onProbeResult(ok = true, details = report.details, stage = report.stage)
            return
        }
        handleConnectProbeResult(ok, report)
    }

    /**
     * handleConnectOk runs whether the probe passed or failed, so the post-connect flow starts in
     * both cases; a failure only adds a FAIL analytics entry, sent immediately, beforehand.
     */
    private fun handleConnectProbeResult(ok: Boolean, report: GoxBoxDiagnostics.Report) {
        try {
            GoxApiVpnTelemetry.onProbeResult(ok, report.details, report.stage)
            if (!ok) {
                logVpnMsg(report.details, VpnConnectStatus.FAIL, true)
            }
            handleConnectOk()
        } catch (t: Throwable) {t.printStackTrace() }
    }

    /**
     * The reported duration includes the 1000 ms delay. Example: if the info arrives 300 ms after
     * the delay, about 1300 ms is logged.
     */
    private fun checkVPNIp() {
        val probeStart = System.currentTimeMillis()
        activity.lifecycleScope.launch(Dispatchers.IO){
            delay(1000)
            GoxApiIpManager.getInstance().getVpnInfo {
                GoxApiVpnTelemetry.onIpProbe(it?.country, System.currentTimeMillis() - probeStart)
            }
        }
    }

    /**
     * Starts the post-connect flow for the current generation. The IP check runs at once, while
     * the ad bind waits 2500 ms and is skipped if a new CONNECTING or DISCONNECTED status arrived
     * in the meantime. Both load and fail lead to loadSourceResult, so the success page follows
     * whatever the ad outcome.
     */
    private fun handleVpnHasOk(){
        sourceLoaded = false
        val generation = connectGeneration.get()
        connectOkJob?.cancel()
        connectOkJob = activity.lifecycleScope.launch {
            delay(2500)
            if (generation != connectGeneration.get()) {
                return@launch
            }
            GoxApiSdk.getInstance().bindVpnConnectState(
                activity, isCurrentConnected(),
                object : GoxApiConfig.OnGpLoadListener {
                    override fun load() {
                        loadSourceResult(generation)
                    }
                    override fun fail() {
                        loadSourceResult(generation)
                    }
                },
            )
            listenerLoadState()
        }

        try {
            checkVPNIp()
        } catch (t: Throwable) {t.printStackTrace() }
    }

    private fun listenerLoadState() {}

    /**
     * Reads the live SDK status rather than the last event seen by this holder.
     */
    fun isCurrentConnected(): Boolean {
        return GoxBoxVpnSdk.getCurrentConnectionStatus() == GoxBoxVpnSdk.ConnectionState.CONNECTED
    }

    /**
     * Called without an argument, the default equals the current value, so the check always
     * passes; the ad callbacks pass the captured generation so that stale results are dropped.
     */
    private fun loadSourceResult(generation: Int = connectGeneration.get()) {
        try {
            if (generation != connectGeneration.get()) {
                return
            }
            sourceLoaded = true
            callbacks.onConnectSuccessPage()
        } catch (t: Throwable) {t.printStackTrace() }
    }

    fun bindVpnNodeData(nodeInfo: GoxApiNode) {
        viewModelUser.bindVpnNodeData(nodeInfo)
    }

    /**
     * Records and announces the chosen node but does not connect to it.
     */
    fun applySelectedNodeResult(node: GoxApiNode) {
        try {
            GoxApiVpnTelemetry.onNodeSelected(node)
            viewModelUser.rememberVpnNode(node)
            callbacks.onVpnNodeChange(node)
        } catch (t: Throwable) { t.printStackTrace() }
    }

    /**
     * When the VPN is connected, a fixed 1000 ms pause follows the stop request. It does not wait
     * for the DISCONNECTED event. That stop is tracked as USER_DISCONNECT.
     */
    fun restartConnect() {
        try {
            activity.lifecycleScope.launch {
                if (isCurrentConnected()) {
                    stopVpn(GoxBoxVpnDisconnectReason.USER_REQUESTED)
                    delay(1000)
                }
                startServiceForSelectedNode()
            }
        } catch (t: Throwable) {t.printStackTrace() }
    }

    /**
     * Does nothing, and reports nothing, when there is no local node or its id is blocked by
     * remote config. A blank uri falls back to the SDK's default config source, and the session
     * limit comes from the remaining use time.
     */
    fun startServiceForSelectedNode() {
        try {
            val selectedNode = GoxApiCoreApp.localNode
            if (selectedNode != null) {
                if (!GoxApiRemoteConfig.getInstance().isServerBlocked(selectedNode.id)) {
                    GoxBoxVpnSdk.configureSdk(
                        GoxBoxVpnSdk.Config(
                            configSource = selectedNode.uri.takeIf { uri -> uri.isNotBlank() }
                                ?.let { GoxBoxVpnSdk.ConfigSource.Raw(it) }
                                ?: GoxBoxVpnSdk.ConfigSource.Default,
                            sessionLimitMs = GoxApiRemoteConfig.getInstance().provideUseTime(),
                        ),
                    )
                    startServiceForCheck()
                }
            }
        } catch (t: Throwable) {t.printStackTrace() }
    }

    /**
     * With bCheckAdLoad true, the disconnect is skipped while the ad SDK reports an ad loading.
     */
    fun stopVpn(
        reason: GoxBoxVpnDisconnectReason = GoxBoxVpnDisconnectReason.UNKNOWN,
        bCheckAdLoad: Boolean = false,
    ) {
        try {
            if (bCheckAdLoad && GoxApiSdk.getInstance().hasLoadingAd()) return
            GoxBoxVpnSdk.disconnectService(reason)
        } catch (t: Throwable) {t.printStackTrace() }
    }

    /**
     * Callback contract: begin, then one finish(true) on dismiss or finish(false) on failure. A
     * finishing or destroyed activity yields finish(false) without begin. With canLoad false and
     * no ad ready, finish(false) comes at once and a load starts for next time.
     */
    fun showInterSource(triggerSource: String, canLoad: Boolean = true, callback: GoxApiConfig.OnSSDisplayListener? = null) {
        try {
            if (activity.isFinishing || activity.isDestroyed) return callback?.finish(false)?: Unit
            val listener = object : GoxApiConfig.OnGpDisplayListener {
                override fun show() {
                    GoxApiAnalyticsLogger.getInstance().emitAdLog(
                        AdLogType.INTERS,
                        "1",
                        activity.javaClass.simpleName,
                        triggerSource,
                    )
                }

                override fun fail() { callback?.finish(false) }
                override fun dismiss() { callback?.finish(true) }
            }
            callback?.begin()
            if (canLoad) {
                GoxApiSdk.getInstance().loadAndShow(activity, SceneType.INTERS, listener)
            } else {
                if (GoxApiSdk.getInstance().bReady(activity, SceneType.INTERS)) {
                    GoxApiSdk.getInstance().showSource(activity, SceneType.INTERS, listener)
                } else {
                    callback?.finish(false)
                    GoxApiSdk.getInstance().loadSource(activity, SceneType.INTERS)
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            callback?.finish(false)
        }
    }

    /**
     * bReward is captured by the listener, so dismiss reports whether a reward fired first.
     * Example: rewarded then dismissed gives finish(true); dismissed alone gives finish(false).
     * Other paths match showInterSource.
     */
    fun showRewardSource(triggerSource: String, canLoad: Boolean = true, callback: GoxApiConfig.OnSSDisplayListener? = null) {
        try {
            if (activity.isFinishing || activity.isDestroyed) return callback?.finish(false)?: Unit
            var bReward = false
            val listener = object : GoxApiConfig.OnGpDisplayListener {
                override fun show() {
                    GoxApiAnalyticsLogger.getInstance().emitAdLog(
                        AdLogType.REWARD,
                        "1",
                        activity.javaClass.simpleName,
                        triggerSource,
                    )
                }

                override fun fail() { callback?.finish(false) }
                override fun rewarded(amount: Int, type: String) {
                    bReward = true
                    callback?.rewarded(amount, type)
                }
                override fun dismiss() { callback?.finish(bReward) }
            }
            callback?.begin()
            if (canLoad) {
                GoxApiSdk.getInstance().loadAndShow(activity, SceneType.REWARD, listener)
            } else {
                if (GoxApiSdk.getInstance().bReady(activity, SceneType.REWARD)) {
                    GoxApiSdk.getInstance().showSource(activity, SceneType.REWARD, listener)
                } else {
                    callback?.finish(false)
                    GoxApiSdk.getInstance().loadSource(activity, SceneType.REWARD)
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            callback?.finish(false)
        }
    }

    /**
     * Telemetry logs the amount even when it is zero or negative, which then changes nothing.
     * Otherwise the amount is added in remote config and the new total is re-read. If the live
     * session accepts the extension, the SDK limit is raised to that total; if not, the total is
     * stored in the SDK config for the next session.
     */
    fun addRewardUseTime() {
        try {
            val add = GoxApiRemoteConfig.getInstance().provideAddOneTimeMs()
            GoxApiVpnTelemetry.onAddTime(add)
            if (add <= 0) return
            GoxApiRemoteConfig.getInstance().addRewardExtraMs(add)
            val total = GoxApiRemoteConfig.getInstance().provideUseTime()
            if (GoxBoxVpnSdk.extendConnectionSession(add)) {
                GoxBoxVpnSdk.updateSessionLimit(total)
            } else {
                GoxBoxVpnSdk.configureSdk(
                    GoxBoxVpnSdk.Config(
                        sessionLimitMs = total,
                    ),
                )
            }
        } catch (t: Throwable) {t.printStackTrace() }
    }

    /**
     * Uses the node's uri as the raw config source, then runs speedTest against the SDK's selected
     * proxy node.
     */
    private fun bindCalriFenConfigForCountry(ssNode: GoxApiNode) {
        try {
            GoxBoxVpnSdk.configureSdk(
                GoxBoxVpnSdk.Config(
                    configSource = GoxBoxVpnSdk.ConfigSource.Raw(ssNode.uri),
                ),
            )
            speedTest()
        } catch (t: Throwable) {t.printStackTrace() }
    }

    /**
     * Both branches set the session limit from the remaining use time; only the traffic policy
     * differs, with the remote MB values converted to bytes.
     */
    private fun applyTrafficLimitConfigFromRemote() {
        try {
            val remote = GoxApiRemoteConfig.getInstance().currentConfig
            if (!remote.trafficLimitEnabled) {
                GoxBoxVpnSdk.configureSdk(
                    GoxBoxVpnSdk.Config(
                        sessionLimitMs = GoxApiRemoteConfig.getInstance().provideUseTime(),
                        trafficPolicy = GoxBoxVpnSdk.TrafficPolicy.Disabled,
                    ),
                )
            } else {
                GoxBoxVpnSdk.configureSdk(
                    GoxBoxVpnSdk.Config(
                        sessionLimitMs = GoxApiRemoteConfig.getInstance().provideUseTime(),
                        trafficPolicy = GoxBoxVpnSdk.TrafficPolicy.Enabled(
                            firstSessionLimitBytes = mbToBytes(remote.trafficFirstSessionLimitMb),
                            decrementBytes = mbToBytes(remote.trafficDecrementMb),
                            minSessionLimitBytes = mbToBytes(remote.trafficMinSessionLimitMb),
                        ),
                    ),
                )
            }
        } catch (t: Throwable) {t.printStackTrace() }
    }

    /**
     * Example: 1.5 MB gives 1.5 × 1048576 = 1572864 bytes; zero or negative gives 0. NaN also
     * becomes 0 through Kotlin's toLong.
     */
    private fun mbToBytes(mb: Double): Long {
        if (mb <= 0.0) return 0L
        return (mb * 1024.0 * 1024.0).toLong().coerceAtLeast(0L)
    }

    /**
     * Quits if the SDK has no selected proxy node. The probe result always goes to telemetry, and
     * the node is re-reported only when the view model has a current node.
     */
    private fun speedTest() {
        activity.lifecycleScope.launch {
            val vpnConfig = GoxBoxVpnSdk.provideCurrentSelectedProxyNode() ?: return@launch

            val currentNode = viewModelUser.currentVpnNode
            val delay = GoxBoxSpeedTest.instance.fetchDelay(vpnConfig.server, vpnConfig.port, currentNode?.uri)
            GoxApiVpnTelemetry.onServerProbe(currentNode, vpnConfig.server, vpnConfig.port, delay)
            if (currentNode != null) {
                // Example: an old delay of 80 with a timed-out new probe keeps 80; an old delay of
                // 0 takes the new value even if it timed out.
                val oldDelay = currentNode.delay
                // keep a previously valid delay unless the new probe is valid too
                if (delay < GoxBoxSpeedTest.DELAY_TIME_OUT || oldDelay !in 1..<GoxBoxSpeedTest.DELAY_TIME_OUT) {
                    currentNode.delay = delay
                }
                viewModelUser.reportActiveNodeData(listOf(currentNode), 100, "")
            }
        }
    }

    /**
     * Starting resets all per-connection state before the probe begins. Clearing pfFirstLaunch
     * lets startServiceForCheck ask for notification permission on later attempts. Started does
     * nothing here because diagnostics drive success. Stopped closes the latch and bumps the
     * generation before the teardown.
     */
    private fun handleVpnStatus(status: GoxBoxStatus, reason: GoxBoxVpnDisconnectReason? = null) {
        try {
            when (status) {
                GoxBoxStatus.Starting -> {
                    connectGeneration.incrementAndGet()
                    connectOkJob?.cancel()
                    connectOkJob = null
                    connectProbeHandled.set(false)
                    GoxApiIpManager.getInstance().resetVpnIpInfo()
                    GoxApiPrefs.getInstance().pfFirstLaunch = false
                    GoxApiVpnTelemetry.onConnecting(viewModelUser.currentVpnNode)
                }
                GoxBoxStatus.Started -> {}
                GoxBoxStatus.Stopped -> {
                    connectGeneration.incrementAndGet()
                    connectOkJob?.cancel()
                    connectOkJob = null
                    connectProbeHandled.set(true)
                    handleConnectStop(reason)
                }
                GoxBoxStatus.Stopping, GoxBoxStatus.Default -> {}
            }
        } catch (t: Throwable) {t.printStackTrace() }
    }

    /**
     * Example: a start time of 1000 and an end time of 3500 give connectMs 2500. Start times of
     * zero or below are ignored. Disconnect state is cleared before handing over to
     * handleVpnHasOk.
     */
    private fun handleConnectOk() {
        try {
            GoxApiAnalyticsLogger.vpnLogData?.apply {
                val endConnectTime = System.currentTimeMillis()
                vpnConnectedTime = endConnectTime
                vpnStartTime?.toLong()?.let {
                    if (it > 0) {
                        connectMs = endConnectTime - it
                    }
                }
            }
            sourceLoaded = false
            lastDisconnectReason = null
            lastDisconnectFailed = false
            handleVpnHasOk()
        } catch (t: Throwable) {t.printStackTrace() }
    }

    /**
     * The reason is tracked with lastDisconnectFailed before that flag is cleared. Session
     * analytics are sent only when usage was reported and a log record exists; it reports FAIL if
     * the record was already marked FAIL.
     */
    private fun handleConnectStop(reason: GoxBoxVpnDisconnectReason?) {
        try {
            GoxApiSdk.getInstance().bindVpnConnectState(activity, false)
            val actualReason = reason ?: GoxBoxVpnDisconnectReason.UNKNOWN
            lastDisconnectReason = actualReason
            trackDisconnectReason(actualReason, lastDisconnectFailed)
            lastDisconnectFailed = false
            if (useVpnTime > 0) {
                var vpnState = VpnConnectStatus.SUC
                val bShow = GoxApiAnalyticsLogger.vpnLogData?.let {
                    it.vpnDisConnectedTime = System.currentTimeMillis()
                    it.vpnUserTime = "${useVpnTime / 1000}"
                    if (it.vpnStatus == VpnConnectStatus.FAIL.code) {
                        vpnState = VpnConnectStatus.FAIL
                    }
                    val traffic = GoxBoxVpnSdk.getLastObservedTrafficUsage()
                    if (traffic != null) {
                        it.uploadBytes = traffic.txBytes
                        it.downloadBytes = traffic.rxBytes
                        it.totalBytes = traffic.totalBytes
                        it.vpnUserTraffic = GoxApiAppUtils.formatTrafficBytes(traffic.totalBytes, 2)
                    }
                    true
                }?: false

                if (bShow) {
                    viewModelUser.logVpnAnalytics(vpnState)
                }
            }
            // Remaining time is chosen in this order. A time-limit stop resets it from remote
            // config. Otherwise the SDK's remaining time is used if it is positive, else the full
            // use time. Example: a stop with 90000 ms left saves and shows 90000.
            val remainingTime = when {
                reason == GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED ->
                    GoxApiRemoteConfig.getInstance().resetRemainToAvailableTime()
                GoxBoxVpnSdk.runtimeState.value.sessionRemainingMs > 0L ->
                    GoxBoxVpnSdk.runtimeState.value.sessionRemainingMs
                else -> GoxApiRemoteConfig.getInstance().provideUseTime()
            }
            GoxApiRemoteConfig.getInstance().saveRemainTime(remainingTime)
            callbacks.provideTimeView()?.text = GoxBoxConfig.formatTime(remainingTime)

            GoxApiVpnTelemetry.onDisconnected(
                reason = reason,
                connectedDurationMs = useVpnTime.coerceAtLeast(0),
                trafficBytes = GoxBoxVpnSdk.getLastObservedTrafficUsage()?.totalBytes ?: 0,
                node = viewModelUser.currentVpnNode,
            )
            // The usage time belongs to this session; the next one starts without it.
            useVpnTime = -1
        } catch (t: Throwable) {t.printStackTrace() }
    }

    /**
     * UNKNOWN starts no log. For a traffic stop, the failure message is stored only when failed is
     * set, and it is not sent because bSend is false.
     */
    private fun trackDisconnectReason(reason: GoxBoxVpnDisconnectReason?, failed: Boolean) {
        when (reason ?: GoxBoxVpnDisconnectReason.UNKNOWN) {
            GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED -> initVpnLog(VpnType.TIMEOUT_DISCONNECT)
            GoxBoxVpnDisconnectReason.USER_REQUESTED -> initVpnLog(VpnType.USER_DISCONNECT)
            GoxBoxVpnDisconnectReason.TRAFFIC_LIMIT_REACHED -> {
                initVpnLog(VpnType.TRAFFIC_DISCONNECT)
                if (failed) logVpnMsg("traffic limited.", VpnConnectStatus.FAIL)
            }
            GoxBoxVpnDisconnectReason.UNKNOWN -> Unit
        }
    }

    /**
     * Handlers run on Main.immediate within the activity's lifecycleScope. Returning to the
     * foreground tries the open ad before the host is told. Malformed node JSON is caught and the
     * change is skipped.
     */
    private fun initViewModel() {
        GoxBoxEventCenter.subscribe<GoxBoxLifeObserverEvent>(activity.lifecycleScope, Dispatchers.Main.immediate) {
            if (!it.bBack) {
                tryShowOpen()
            }
            callbacks.onAppLifeObserver(it.bBack)
        }

        GoxBoxEventCenter.subscribe<GoxBoxNodeChangeEvent>(activity.lifecycleScope, Dispatchers.Main.immediate) {
            try {
                val node = Gson().fromJson(it.json, GoxApiNode::class.java)
                applySelectedNodeResult(node)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Works on whichever activity is in the foreground, which may not be this holder's.
     * StartActivity is skipped by simple name, and the check is repeated after 200 ms because the
     * foreground may change in that time. If no ad is ready, a load starts for next time.
     */
    private fun tryShowOpen() {
        try {
            val currentActivity = GoxApiLifecycleObserver.currentForegroundActivity() ?: return
            if (currentActivity.javaClass.simpleName != "StartActivity") {
                if (GoxApiSdk.getInstance().bReady(currentActivity, SceneType.OPEN)) {
                    GoxApiLifecycleObserver.postToMainThread(200) {
                        val finalActivity = GoxApiLifecycleObserver.currentForegroundActivity() ?: return@postToMainThread
                        if (finalActivity.javaClass.simpleName != "StartActivity") {
                            GoxApiSdk.getInstance().showSource(finalActivity, SceneType.OPEN, null)
                        }
                    }
                } else {
                    GoxApiSdk.getInstance().loadSource(currentActivity, SceneType.OPEN)
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Asks for permission only on Android 13 or later, when it is not granted, once pfFirstLaunch
     * is false, and when no rationale is due. It does not wait for the answer, so the VPN starts
     * at once.
     */
    private fun startServiceForCheck() {
        if (!GoxBoxServiceNotification.hasNotificationPermission() && !GoxApiPrefs.getInstance().pfFirstLaunch &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        startVPNService()
    }

    /**
     * A true result from connectService counts as an immediate grant; the consent-dialog path
     * reports through prepareLauncher instead. The bypass package list is set before each connect.
     */
    private fun startVPNService() {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            GoxApiVpnTelemetry.beginConnect(viewModelUser.currentVpnNode)
            GoxApiVpnTelemetry.onPermissionRequested()
            GoxBoxVpnSdk.setBypassPackageNames(GoxApiRemoteConfig.getInstance().currentConfig.blackPackName)
            GoxBoxVpnSdk.prepareRuleCountryForConnect()
            if (GoxBoxVpnSdk.connectService(activity, prepareLauncher, GoxBoxVpnSdk.ConnectRequest())) {
                GoxApiVpnTelemetry.onPermissionResult(true)
                callbacks.onVpnPermission(true)
            }
        }
    }

    /**
     * Without a current node, nothing is logged.
     */
    private fun initVpnLog(vpnType : VpnType) {
        try {
            val node = viewModelUser.currentVpnNode ?:return
            GoxApiAnalyticsLogger.getInstance().initEventVpnType(vpnType, VpnSource.MAIN, node.name)
            GoxApiAnalyticsLogger.vpnLogData?.apply {
                nodeCode = node.name
            }
        } catch (t: Throwable) { t.printStackTrace(); }
    }

    /**
     * Does nothing when no log record exists. With bSend, connectMs is recomputed from the stored
     * start time and the record is sent.
     */
    private fun logVpnMsg(msg :String, vpnConnectStatus: VpnConnectStatus, bSend :Boolean = false){
        GoxApiAnalyticsLogger.vpnLogData?.apply {
            vpnErrorMsg = msg
            vpnStatus = vpnConnectStatus.code
            if (bSend){
                vpnStartTime?.toLong()?.let { startTime ->
                    this.connectMs = System.currentTimeMillis() - startTime
                }
                viewModelUser.logVpnAnalytics(vpnConnectStatus)
            }
        }
    }

}
