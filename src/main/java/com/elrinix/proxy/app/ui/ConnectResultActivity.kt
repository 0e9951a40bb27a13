/*
 * Shows the outcome of a VPN connection attempt and lets the user act on a failure. The
 * companion's start() sets shared static flags and launches the page with result extras.
 * startUiView then fills in the node details, renders the result and asks for the VPN exit IP.
 * After that, connection events, diagnostic reports, remote node updates and the IP lookup can
 * each re-render the page. Success is sticky: once connectSuccess is true, later failures are
 * ignored, although a failure can still be upgraded to success. While failed, the page shows a
 * feedback menu and up to five other nodes to retry.
 */
package com.elrinix.proxy.app.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.ActionMenuView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.elrinix.linkapi.api.GoxApiConfig
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiIpManager
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.GoxApiSdk
import com.elrinix.linkapi.api.analytics.GoxApiVpnTelemetry
import com.elrinix.linkapi.api.analytics.VpnSource
import com.elrinix.linkapi.api.country.GoxApiWorld
import com.elrinix.linkapi.api.data.AdPlacement
import com.elrinix.linkapi.api.data.GoxApiIpInfoDto
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.data.SceneType
import com.elrinix.linkapi.api.utils.GoxApiPrefs
import com.elrinix.linkbox.common.GoxBoxSpeedTest
import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason
import com.elrinix.linkbox.core.GoxBoxDiagnostics
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.elrinix.proxy.app.App
import com.elrinix.proxy.app.R
import com.elrinix.proxy.app.databinding.ActivityConnectResultBinding
import com.elrinix.proxy.app.ui.adapter.RetryNodeAdapter
import com.elrinix.proxy.app.ui.view.ConnectionStatusView
import com.elrinix.proxy.app.widgets.DialogNormal
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

class ConnectResultActivity : PageBar() {

    companion object {
        const val EXTRA_SUCCESS = "extra_connect_success"
        const val EXTRA_FAIL_REASON = "extra_connect_fail_reason"

        /**
         * True from start() until the page finishes, is destroyed outside a configuration change,
         * or leaves through a retry; other code reads it through isShowing().
         */
        @Volatile
        private var showing = false

        /**
         * Set by start() and cleared by markConnectSessionStarted(), so callers can tell whether
         * the result page was already opened during the current connect session.
         */
        @Volatile
        private var openedThisConnect = false

        fun isShowing(): Boolean = showing

        fun start(activity: Activity, success: Boolean, failReason: String? = null) {
            // A finishing caller cannot start the page, so neither flag is changed in that case.
            if (activity.isFinishing) return
            openedThisConnect = true
            showing = true
            val intent = Intent(activity, ConnectResultActivity::class.java)
            intent.putExtra(EXTRA_SUCCESS, success)
            // A null reason is stored as an empty string, and renderResult later replaces a blank
            // reason with the generic tip.
            intent.putExtra(EXTRA_FAIL_REASON, failReason.orEmpty())
            activity.startActivity(intent)
        }

        fun markConnectSessionStarted() {
            openedThisConnect = false
        }

        fun hasOpenedThisConnect(): Boolean = openedThisConnect

        /**
         * Uses the event's own non-blank message first; otherwise maps time and traffic limits to
         * their tips, and any other reason to the generic tip.
         */
        fun failReasonOf(activity: Activity, event: GoxBoxVpnSdk.ConnectionEvent): String {
            val message = event.message?.takeIf { it.isNotBlank() }
            if (message != null) return message
            return when (event.reason) {
                GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED ->
                    activity.getString(com.elrinix.linkbox.R.string.tips_time_limit)

                GoxBoxVpnDisconnectReason.TRAFFIC_LIMIT_REACHED ->
                    activity.getString(com.elrinix.linkbox.R.string.tips_traffic_limit)

                else ->
                    activity.getString(R.string.tips_back)
            }
        }

        /**
         * Readable details win; for example "Probe timed out" contains "probe", so it falls
         * through to the stage message instead. For Stage.OK the result is blank, so the method
         * returns the generic tip.
         */
        fun failReasonOf(activity: Activity, report: GoxBoxDiagnostics.Report): String {
            var res = report.details.trim()
            if (res.isNotBlank() && !isTechnicalDiagnostic(res)) {
                return res
            }
            when (report.stage) {
                GoxBoxDiagnostics.Stage.DNS_FAILED ->
                    res = activity.getString(R.string.diagnose_fail_dns)
                GoxBoxDiagnostics.Stage.TCP_CONNECT_FAILED ->
                    res = activity.getString(R.string.diagnose_fail_tcp)
                GoxBoxDiagnostics.Stage.HTTPS_FAILED ->
                    res = activity.getString(R.string.diagnose_fail_https)
                GoxBoxDiagnostics.Stage.NO_VPN_NETWORK,
                GoxBoxDiagnostics.Stage.VPN_NETWORK_NO_INTERNET_CAPABILITY ->
                    res = activity.getString(R.string.diagnose_fail_vpn_network)
                GoxBoxDiagnostics.Stage.VPN_LINK_PROPERTIES_MISSING ->
                    res = activity.getString(R.string.diagnose_fail_vpn_route)
                // No stage message: technical details give way to the generic tip below.
                GoxBoxDiagnostics.Stage.OK ->
                    res = ""
            }
            return res.ifBlank { activity.getString(R.string.tips_back) }
        }

        private fun isTechnicalDiagnostic(details: String): Boolean {
            // Locale.ROOT keeps lowercasing independent of the device language, so the substring
            // checks behave the same everywhere.
            val text = details.lowercase(Locale.ROOT)
            return "probe" in text ||
                "net_capability" in text ||
                "vpn network not found" in text ||
                "link properties" in text ||
                "capabilities not available" in text
        }
    }

    private lateinit var binding: ActivityConnectResultBinding
    /**
     * Gates several behaviours: whether failures can still render, whether a disconnect closes the
     * page, whether retries run, and whether the native ad is shown.
     */
    private var connectSuccess = false
    /**
     * Records that the base class has asked for the native container, since applyNativeAd only
     * refreshes the ad after that has happened.
     */
    private var nativeBindPassed = false
    /**
     * These atomic flags make the interstitial, the native request and the retry each happen at
     * most once per instance.
     */
    private val interstitialRequested = AtomicBoolean(false)
    private val nativeRequested = AtomicBoolean(false)
    private val retryConnecting = AtomicBoolean(false)

    private val retryAdapter by lazy {
        RetryNodeAdapter { node ->
            connectRetryNode(node)
        }
    }

    /**
     * Returns the container only for a success with the placement enabled. Setting nativeRequested
     * here stops applyNativeAd from requesting a second time.
     */
    override fun bindNativeContainerView(): FrameLayout? {
        nativeBindPassed = true
        if (!connectSuccess) return null
        if (!GoxApiRemoteConfig.getInstance().isAdPlacementEnabled(AdPlacement.NATIVE_CONNECT_RESULT)) {
            binding.viewNative.removeAllViews()
            binding.viewNative.visibility = View.GONE
            return null
        }
        nativeRequested.set(true)
        return binding.viewNative
    }

    override fun bindUiView(): View {
        binding = ActivityConnectResultBinding.inflate(layoutInflater)
        return binding.root
    }

    /**
     * bindCurrentNode must run before fetchVpnIp, because the IP callback uses tvNodeHost's text
     * as its fallback host.
     */
    override fun startUiView() {
        setPageTitle(R.string.connect_result)
        bindBackRes(R.drawable.ic_arrow_back)
        setupRetryNodes()
        bindCurrentNode()
        bindResult(intent)
        fetchVpnIp()
    }

    override fun startUiEvent() {
        // A disconnect closes the page only after a success; a failed page stays open so the user
        // can retry.
        GoxBoxVpnSdk.observeConnectionEvents(this@ConnectResultActivity, false) { event ->
            if (event.state == GoxBoxVpnSdk.ConnectionState.DISCONNECTED && connectSuccess) {
                finish()
            }
        }
        // Each diagnostics report emitted while the lifecycle scope is alive may re-render the
        // result.
        lifecycleScope.launch {
            GoxBoxVpnSdk.diagnostics.collect { report ->
                applyDiagnosticResult(report)
            }
        }
        // Refreshes the retry list when the remote node map changes. The listener is removed in
        // onDestroy.
        GoxApiRemoteConfig.getInstance().addRemoteNodeListener(remoteNodeListener)
        maybeShowConnectAd()
    }

    override fun onStart() {
        super.onStart()
        showing = true
    }

    override fun onPause() {
        // Backgrounding keeps showing true; only a finishing page clears it here.
        if (isFinishing) {
            showing = false
        }
        super.onPause()
    }

    override fun onDestroy() {
        GoxApiRemoteConfig.getInstance().removeRemoteNodeListener(remoteNodeListener)
        // Recreation for a configuration change keeps the flag set, because the page is coming
        // straight back.
        if (!isChangingConfigurations) {
            showing = false
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new extras. Because success is sticky, a
        // failure intent that arrives after a success does not downgrade the page.
        setIntent(intent)
        bindResult(intent)
        maybeShowConnectAd()
    }

    /**
     * Precedence is the success extra, then the SDK's last diagnostic report, then the intent's
     * reason. For example, success=false with a stored DNS_FAILED report shows the DNS message
     * rather than the passed reason.
     */
    private fun bindResult(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_SUCCESS, false) == true) {
            renderResult(true, "")
            return
        }
        val report = GoxBoxVpnSdk.lastDiagnosticReport()
        if (report != null) {
            applyDiagnosticResult(report)
            return
        }
        renderResult(false, intent?.getStringExtra(EXTRA_FAIL_REASON).orEmpty())
    }

    /**
     * Retry candidates are rebuilt only while the page shows a failure; after a success the update
     * is ignored.
     */
    private val remoteNodeListener: (Map<String, List<GoxApiNode>>) -> Unit = {
        if (!connectSuccess) {
            bindRetryNodes()
        }
    }

    private fun applyDiagnosticResult(report: GoxBoxDiagnostics.Report) {
        // A failing report cannot undo a success, but an ok report can turn a failure into a
        // success.
        if (connectSuccess && !report.ok) return
        renderResult(report.ok, if (report.ok) "" else failReasonOf(this, report))
        maybeShowConnectAd()
    }

    private fun renderResult(isSuccess: Boolean, reason: String) {
        // Success can replace failure, but failure never replaces success.
        if (connectSuccess && !isSuccess) return
        connectSuccess = isSuccess
        if (isSuccess) {
            binding.connectView.state = ConnectionStatusView.State.CONNECTED
            binding.tvConnectResult.setText(R.string.connect_suc)
            binding.tvConnectResult.setTextColor(toColor(R.color.colorAccent))
            binding.tvFailReason.visibility = View.GONE
            binding.viewRetryNodes.visibility = View.GONE
            bindFeedbackMenu(false)
            applyNativeAd(isSuccess = true)
        } else {
            binding.connectView.state = ConnectionStatusView.State.DISCONNECTED
            binding.tvConnectResult.setText(R.string.connect_fail)
            binding.tvConnectResult.setTextColor(toColor(R.color.colorRed))
            binding.tvFailReason.visibility = View.VISIBLE
            binding.tvFailReason.setText(reason.ifBlank { getString(R.string.tips_back) })
            bindFeedbackMenu(true)
            bindRetryNodes()
            applyNativeAd(isSuccess = false)
        }
    }

    private fun bindFeedbackMenu(visible: Boolean) {
        // The menu is cleared and the padding reset on every render, so switching to success
        // removes the feedback action.
        toolbar.menu.clear()
        applyFeedbackIconEndPadding(0)
        if (!visible) return
        setMenuRes(R.menu.menu_connect_result)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_feedback) {
                showFeedbackDialog()
                true
            } else {
                false
            }
        }
        // Posted so the padding is applied after the current pass, once the inflated menu's
        // ActionMenuView is expected among the toolbar's children.
        toolbar.post {
            applyFeedbackIconEndPadding(resources.getDimensionPixelSize(R.dimen.fb_end_padding))
        }
    }

    /**
     * Changes only the right padding of ActionMenuView children and keeps their other paddings.
     */
    private fun applyFeedbackIconEndPadding(endPx: Int) {
        for (i in 0 until toolbar.childCount) {
            val child = toolbar.getChildAt(i)
            if (child is ActionMenuView) {
                child.setPadding(
                    child.paddingLeft,
                    child.paddingTop,
                    endPx,
                    child.paddingBottom
                )
            }
        }
    }

    private fun showFeedbackDialog() {
        DialogNormal.Builder()
            .setContent(getString(R.string.feedback_content))
            .setConfirmText(getString(R.string.feedback_yes))
            .setCancelText(getString(R.string.feedback_no))
            .setShowCancel(true)
            .setOnConfirm {
                submitConnectFailFeedback()
            }.show(supportFragmentManager)
    }

    private fun submitConnectFailFeedback() {
        // Feedback is sent only when a local node exists; the thank-you toast and finish happen
        // either way.
        GoxApiCoreApp.localNode?.let { node ->
            viewModelUser.reportConnectFailFeedback(
                node = node,
                errorMsg = compactFeedbackErrorCode()
            )
        }
        showToast(R.string.feedback_thanks)
        finish()
    }

    private fun setupRetryNodes() {
        // Vertical scrolling and nested scrolling are turned off, so the short list does not
        // scroll on its own.
        binding.rvRetryNodes.layoutManager =
            object : LinearLayoutManager(this) {
                override fun canScrollVertically(): Boolean = false
            }
        binding.rvRetryNodes.adapter = retryAdapter
        binding.rvRetryNodes.isNestedScrollingEnabled = false
        val divider =
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        ContextCompat.getDrawable(this, R.drawable.divider)?.let { divider.setDrawable(it) }
        binding.rvRetryNodes.addItemDecoration(divider)
    }

    /**
     * Hides the whole retry section when there are no candidate nodes.
     */
    private fun bindRetryNodes() {
        val nodes = retryNodes()
        if (nodes.isEmpty()) {
            binding.viewRetryNodes.visibility = View.GONE
            return
        }
        retryAdapter.submit(nodes)
        binding.viewRetryNodes.visibility = View.VISIBLE
    }

    private fun retryNodes(): List<GoxApiNode> {
        // Example: delays 120, 0 and 80 sort as 80, 120, then the 0-delay node. Only the first
        // five are kept.
        val localNode = GoxApiCoreApp.localNode
        // Nodes without a usable delay sort last, ties are ordered by display name.
        return loadNodes()
            .filterNot { isSameNode(it, localNode) }
            .sortedWith(
                compareBy<GoxApiNode> {
                    // Delays of 0, negative values, or at least DELAY_TIME_OUT count as unusable.
                    if (it.delay in 1 until GoxBoxSpeedTest.DELAY_TIME_OUT) it.delay else Long.MAX_VALUE
                }.thenBy {
                    it.getDisplayName(this)
                }
            )
            .take(5)
    }

    private fun loadNodes(): List<GoxApiNode> {
        // Falls back from the live node map to the bundled asset map, and to an empty list when
        // neither exists.
        val dataMap = GoxApiRemoteConfig.getInstance().currentNodeMap
            ?: GoxApiRemoteConfig.getInstance().loadAssetNodeMap()
            ?: return emptyList()
        return viewModelUser.convertToUiList(dataMap)
    }

    private fun isSameNode(targetNode: GoxApiNode, localNode: GoxApiNode?): Boolean {
        if (localNode == null) return false
        // Nodes match by name, or by id when the local id is positive; an id of 0 or less never
        // matches by id.
        if (targetNode.name == localNode.name) return true
        return localNode.id > 0 && targetNode.id == localNode.id
    }

    private fun connectRetryNode(selectedNode: GoxApiNode) {
        // Does nothing after a success or while a retry is already under way; the flag is never
        // reset, so only one retry is possible per instance.
        if (connectSuccess || !retryConnecting.compareAndSet(false, true)) return
        App.bLocationSelected = true
        App.vpnSource = VpnSource.NODE
        GoxApiPrefs.getInstance().pfLocationTab = 0
        viewModelUser.bindVpnNodeData(selectedNode)
        // showing is cleared at once instead of waiting for onPause to see the page finishing.
        showing = false
        finish()
    }

    /**
     * Maps the last diagnostic stage to a short feedback code. "connect_failed" means no report
     * exists, and OK maps to "probe_failed" because feedback is offered only on failure.
     */
    private fun compactFeedbackErrorCode(): String {
        val stage = GoxBoxVpnSdk.lastDiagnosticReport()?.stage
        return when (stage) {
            null -> "connect_failed"
            GoxBoxDiagnostics.Stage.DNS_FAILED -> "dns_failed"
            GoxBoxDiagnostics.Stage.TCP_CONNECT_FAILED -> "tcp_failed"
            GoxBoxDiagnostics.Stage.HTTPS_FAILED -> "https_failed"
            GoxBoxDiagnostics.Stage.NO_VPN_NETWORK -> "vpn_network"
            GoxBoxDiagnostics.Stage.VPN_NETWORK_NO_INTERNET_CAPABILITY -> "vpn_no_internet"
            GoxBoxDiagnostics.Stage.VPN_LINK_PROPERTIES_MISSING -> "vpn_route"
            GoxBoxDiagnostics.Stage.OK -> "probe_failed"
        }
    }

    private fun bindCurrentNode() {
        // Failures are printed and the remaining fields keep their layout defaults.
        runCatching {
            val node = GoxApiCoreApp.localNode
            val selectedProxyNode = GoxBoxVpnSdk.provideCurrentSelectedProxyNode()
            // The node name and flag are shown only when a location was chosen; otherwise the
            // automatic-server label is used.
            if (node == null || !App.bLocationSelected) {
                binding.ivNode.setImageResource(R.mipmap.ic_launcher_round)
                binding.tvCurrentNode.setText(getString(R.string.server_auto))
            } else {
                binding.tvCurrentNode.text = node.getDisplayName(this)
                binding.ivNode.setImageResource(GoxApiWorld.getFlagOf(node.parentName))
            }
            // The SDK's selected proxy node takes precedence over the local node; blank hosts and
            // ports of 0 or less fall through to the unknown text.
            val serverAddress = selectedProxyNode?.server
                ?.takeIf { it.isNotBlank() }
                ?: node?.host?.takeIf { it.isNotBlank() }

            val serverPort = selectedProxyNode?.port?.takeIf { it > 0 }
                ?: node?.port?.takeIf { it > 0 }

            binding.tvNodeServerId.text = node?.id?.takeIf { it > 0 }?.toString()
                ?: getString(R.string.result_delay_unknown)
            binding.tvNodeHost.text = serverAddress ?: getString(R.string.result_delay_unknown)
            binding.tvNodePort.text = serverPort?.toString()
                ?: getString(R.string.result_delay_unknown)
            binding.tvNodeType.text = (selectedProxyNode?.type ?: node?.type)
                ?.takeIf { it.isNotBlank() }
                ?: getString(R.string.result_delay_unknown)
            binding.tvNodeDelay.text = formatDelay(node?.delay)
            // Cached VPN IP info is used at once; without it, the IP field shows the server
            // address until fetchVpnIp answers.
            val vpnInfo = GoxApiIpManager.ipVpnInfo
            if (vpnInfo != null) {
                bindIp(vpnInfo, serverAddress)
            } else {
                binding.tvNodeIp.text = serverAddress ?: getString(R.string.result_delay_unknown)
            }
        }.onFailure { it.printStackTrace() }
    }

    private fun fetchVpnIp() {
        runCatching {
            // The callback switches to the UI thread and drops its result if the page is finishing
            // or destroyed.
            GoxApiIpManager.getInstance().getVpnInfo { info ->
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        bindIp(info, binding.tvNodeHost.text?.toString())
                        // If the page still shows a failure after the IP lookup, a failed probe is
                        // reported together with the last diagnostic details and stage.
                        if (!connectSuccess) {
                            val report = GoxBoxVpnSdk.lastDiagnosticReport()
                            GoxApiVpnTelemetry.onProbeResult(
                                ok = false,
                                details = report?.details.orEmpty(),
                                stage = report?.stage
                            )
                        }
                    }
                }
            }
        }.onFailure { it.printStackTrace() }
    }

    private fun bindIp(vpnInfo: GoxApiIpInfoDto?, fallbackHost: String?) {
        // The IP field falls back from the VPN IP to the host, skipping the host if it already
        // holds the unknown placeholder.
        binding.tvNodeIp.text = vpnInfo?.ip?.takeIf { it.isNotBlank() }
            ?: fallbackHost?.takeIf { it.isNotBlank() && it != getString(R.string.result_delay_unknown) }
                ?: getString(R.string.result_delay_unknown)

        val location = compactLocation(vpnInfo)
        if (location.isNullOrBlank()) {
            binding.tvNodeLocation.visibility = View.GONE
        } else {
            binding.tvNodeLocation.visibility = View.VISIBLE
            binding.tvNodeLocation.text = location
        }

        // Seeing an exit IP while the SDK reports CONNECTED upgrades a failed page to success.
        if (GoxApiIpManager.hasVpnExitIp(vpnInfo) && isVpnConnected()) {
            markConnectSuccessFromIp()
        }
    }

    private fun isVpnConnected(): Boolean {
        return GoxBoxVpnSdk.getCurrentConnectionStatus() == GoxBoxVpnSdk.ConnectionState.CONNECTED
    }

    private fun markConnectSuccessFromIp() {
        // Returns early so the success telemetry is sent only once per success.
        if (connectSuccess) return
        GoxApiVpnTelemetry.onProbeResult(
            ok = true,
            details = "VPN IP confirmed.",
            stage = GoxBoxDiagnostics.Stage.OK
        )
        renderResult(true, "")
    }

    /**
     * Examples: city "Paris" with country "France" gives "Paris, France"; a region with a country
     * but no city gives "region, country"; with none of the three, the location row is hidden.
     */
    private fun compactLocation(vpnInfo: GoxApiIpInfoDto?): String? {
        val city = vpnInfo?.city?.takeIf { it.isNotBlank() }
        val country = vpnInfo?.country?.takeIf { it.isNotBlank() }
        val region = vpnInfo?.region?.takeIf { it.isNotBlank() }
        return when {
            city != null && country != null -> "$city, $country"
            city != null -> city
            region != null && country != null -> "$region, $country"
            country != null -> country
            region != null -> region
            else -> null
        }
    }

    private fun formatDelay(delay: Long?): String {
        // Only delays from 1 up to, but not including, DELAY_TIME_OUT are shown in milliseconds.
        return if (delay != null && delay in 1 until GoxBoxSpeedTest.DELAY_TIME_OUT) {
            getString(R.string.result_delay_ms, delay)
        } else {
            getString(R.string.result_delay_unknown)
        }
    }

    private fun applyNativeAd(isSuccess: Boolean) {
        if (isSuccess && GoxApiRemoteConfig.getInstance().isAdPlacementEnabled(AdPlacement.NATIVE_CONNECT_RESULT)) {
            binding.viewNative.visibility = View.VISIBLE
            // Refreshes only after the base class has bound the container, and only if no request
            // has been made yet.
            if (nativeBindPassed && nativeRequested.compareAndSet(false, true)) {
                refreshNativeSource(bNativeH)
            }
        } else {
            // On failure, or when the placement is disabled, the container is emptied and hidden.
            binding.viewNative.removeAllViews()
            binding.viewNative.visibility = View.GONE
        }
    }

    private fun maybeShowConnectAd() {
        // The placement check comes first, so a disabled placement does not use up the one-shot
        // flag.
        if (!GoxApiRemoteConfig.getInstance().isAdPlacementEnabled(AdPlacement.INTERS_CONNECT_RESULT)) return
        if (!interstitialRequested.compareAndSet(false, true)) return
        GoxApiSdk.getInstance().loadAndShow(
            this@ConnectResultActivity, SceneType.INTERS,
            object : GoxApiConfig.OnGpDisplayListener {
                override fun rewarded(amount: Int, type: String) {
                    super.rewarded(amount, type)
                }

                override fun dismiss() {
                }

                override fun fail() {
                }

                override fun show() {
                }

            })
    }
}
