/*
 * Runs the main screen of a VPN client: it builds the settings drawer and the connect button,
 * reacts to VPN events from the base activity, and chooses which node to connect to. While the
 * screen is at least STARTED, flows from the view models feed the screen. A signed-in user
 * triggers a single node-list query, fetched nodes are merged into the proxy display list, and
 * when a connectivity test finishes the fastest reachable node becomes the target. Disconnect
 * messages that arrive while a connect screen is on top are held in pendingDisconnectMessage and
 * shown in onResume.
 */
package com.elrinix.proxy.app.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elrinix.linkapi.R
import com.elrinix.linkapi.api.GoxApiConfig
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.analytics.VpnSource
import com.elrinix.linkapi.api.data.AdPlacement
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkbox.common.GoxBoxConfig
import com.elrinix.linkbox.common.bean.GoxBoxAlert
import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.elrinix.proxy.app.App
import com.elrinix.proxy.app.Constant
import com.elrinix.proxy.app.databinding.ActivityMainBinding
import com.elrinix.proxy.app.ui.view.ConnectionStatusView
import com.elrinix.proxy.app.ui.view.MainPage
import com.elrinix.proxy.app.viewmodel.NodeDelayStore
import com.elrinix.proxy.app.viewmodel.ViewModelProxy
import com.elrinix.proxy.app.widgets.DialogNormal
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : GoxBoxActivity() {

    /**
     * Assigned in bindUiView; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMainBinding

    // Disconnect reason that arrived while a connect screen was on top; shown once on resume.
    private var pendingDisconnectMessage: String? = null

    val viewModelProxy by viewModels<ViewModelProxy>()
    /**
     * Lets the node list be queried at most once until startUiEvent clears the flag again.
     */
    private val bNodeListReq = AtomicBoolean(false)

    override fun bindUiView(): View? {
        binding = ActivityMainBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun startUiView() {
        // 抽屉开关事件
        val toggle = object : ActionBarDrawerToggle(
            this,
            binding.drawerLayout,
            toolbar,
            com.elrinix.proxy.app.R.string.navigation_drawer_open,
            com.elrinix.proxy.app.R.string.navigation_drawer_close
        ) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                setPageTitle(com.elrinix.proxy.app.R.string.main_item_set)
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                setPageTitleStr("")
            }
        }
        binding.drawerLayout.addDrawerListener(toggle)
        // syncState matches the toggle icon to the drawer's current open state; the toolbar views
        // are tagged only after the toggle has been added.
        toggle.syncState()
        markDrawerToggle()
    }

    /**
     * The toggle button is found only by its content description, so the tag lands on whatever
     * toolbar view carries either drawer label.
     */
    private fun markDrawerToggle() {
        val openLabel = getString(com.elrinix.proxy.app.R.string.navigation_drawer_open)
        val closeLabel = getString(com.elrinix.proxy.app.R.string.navigation_drawer_close)
        val tag = getString(com.elrinix.linkapi.R.string.tag_drawer)
        markDrawerToggleTree(openLabel, closeLabel, tag, toolbar)
    }

    // Tags every view in the toolbar tree whose content description is the drawer open/close label.
    private fun markDrawerToggleTree(openLabel: String, closeLabel: String, tag: String, view: View) {
        val cdText = view.contentDescription?.toString()
        // Both labels are checked because the description depends on whether the drawer was open
        // at the time of the call.
        if (cdText == openLabel || cdText == closeLabel) {
            view.tag = tag
        }
        // Walks the tree depth-first, so every nested child of the toolbar is visited.
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                markDrawerToggleTree(openLabel, closeLabel, tag, view.getChildAt(index))
            }
        }
    }

    private fun requestNodeList(token: String) {
        try {
            // getAndSet returns the previous value, so only the first call after a reset goes on
            // to query. The flag stays true even if queryNodeFlow throws.
            if (bNodeListReq.getAndSet(true)) return
            viewModelUser.queryNodeFlow(token, false)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Connected: asks for confirmation, then stops. Not connected: checks the target node first
     * and only then starts the service.
     */
    fun toggleConnect() {
        // Attribute the connection to the main screen's button.
        App.vpnSource = VpnSource.MAIN
        if (isCurrentlyConnected()) {
            DialogNormal.Builder()
                .setContent(toResString(com.elrinix.proxy.app.R.string.tips_exit))
                .setShowCancel(true)
                .setOnConfirm {
                    // The interstitial is only requested; stopVPN runs whether or not the
                    // placement is enabled.
                    if (GoxApiRemoteConfig.getInstance().isAdPlacementEnabled(AdPlacement.INTERS_DISCONNECT)) {
                        ssSdk.showInterstitial("BtnDisconnect", false)
                    }
                    stopVPN(GoxBoxVpnDisconnectReason.USER_REQUESTED)
                }
                .show(supportFragmentManager)
        } else {
            // an unblocked node must be selected before connecting
            val curNode = viewModelUser.currentVpnNode
            // A null node, or a node whose id is on the remote blocklist, counts as not selected,
            // and confirming the dialog opens LocationActivity.
            val selectedNode = curNode != null && !GoxApiRemoteConfig.getInstance().isServerBlocked(curNode.id)
            if (!selectedNode) {
                DialogNormal.Builder()
                    .setContent(toResString(com.elrinix.proxy.app.R.string.node_no_selected))
                    .setOnConfirm {
                        startActivity(Intent(this@MainActivity, LocationActivity::class.java))
                    }
                    .show(supportFragmentManager)
            } else {
                startServiceForSelectedNode()
            }
        }
    }

    override fun startUiEvent() {
        // 设置当前主页连接按钮等事件回调
        binding.mainPage.onViewClickCallBack = object : MainPage.OnViewClickCallBack {
            override fun onVpnClick(state: ConnectionStatusView.State) {
                toggleConnect()
            }

            override fun onAddTimeClick() {
                showRewardForTime()
            }

            override fun onConnectivityTestClick() {
                // Tests whatever the display list holds at the moment of the click.
                viewModelProxy.startAllTest(viewModelProxy.displayList.value)
            }
        }
        // Clears the guard so that each run of startUiEvent allows one fresh node query.
        bNodeListReq.compareAndSet(true, false)
        lifecycleScope.launch {
            // The collectors are cancelled below STARTED and relaunched on return. userState may
            // then emit again, but the guard blocks a repeat query.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // 收集登录错误事件并处理
                launch {
                    viewModelUser.errorEvent.collect { msg -> showToast(msg) }
                }
                // 收集用户登录状态并处理
                launch {
                    viewModelUser.userState.collect { userInfo ->
                        try {
                            if (userInfo != null) {
                                // The global user info is filled only when empty; a value already
                                // there is never replaced.
                                if (GoxApiCoreApp.userInfo == null) GoxApiCoreApp.userInfo = userInfo
                                requestNodeList(userInfo.token)
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }
                // 收集节点状态并处理
                launch { viewModelUser.nodeDelayState.collect { refreshNode() } }
                // Merge fetched nodes into the display list, de-duplicated by their delay key.
                launch {
                    // Existing entries come first, so distinctBy keeps them over newly fetched
                    // nodes with the same key. For example, display [A(k1)] plus fetched [A'(k1),
                    // B(k2)] gives [A, B].
                    viewModelUser.nodes.collect { nodes ->
                        viewModelProxy.initData(
                            (viewModelProxy.displayList.value + nodes).distinctBy { NodeDelayStore.key(it) }
                        )
                    }
                }
                // 收集并处理节点测试loop状态
                launch {
                    // The starting value is captured before collecting, so only a true-to-false
                    // transition picks a node. An emission of false without a preceding true only
                    // refreshes the name.
                    var wasTesting = viewModelProxy.isTesting.value
                    viewModelProxy.isTesting.collect {
                        binding.mainPage.bindConnectivityTesting(it)
                        if (wasTesting && !it) applyFastestReachableNode() else if (!it) refreshNode()
                        wasTesting = it
                    }
                }
                // 收集当前网络速度状态
                launch {
                    GoxBoxVpnSdk.speed.collect { speed ->
                        binding.mainPage.updateSpeed(speed)
                    }
                }
            }
        }
        // 拦截系统返回并处理事件
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                } else {
                    // Back never finishes this activity; it closes the drawer or sends the whole
                    // task to the background.
                    moveTaskToBack(true)
                }
            }
        })
        // 设置界面事件绑定逻辑
        binding.layoutSettings.apply {
            viewLanguage.setOnClickListener { startActivity(Intent(this@MainActivity, LanguageActivity::class.java)) }
            viewPerApp.setOnClickListener { startActivity(Intent(this@MainActivity, PerAppActivity::class.java)) }
            viewShare.setOnClickListener { Constant.shareAppLink(this@MainActivity) }
            viewPolicy.setOnClickListener { Constant.intentWebViewActivity(this@MainActivity, Constant.privacyUrl(this@MainActivity), toResString(com.elrinix.proxy.app.R.string.set_privacy)) }
            viewTerms.setOnClickListener { Constant.intentWebViewActivity(this@MainActivity, Constant.termsUrl(this@MainActivity), toResString(com.elrinix.proxy.app.R.string.set_terms)) }
            viewAbout.setOnClickListener { startActivity(Intent(this@MainActivity, AboutActivity::class.java)) }
        }
    }

    /**
     * The local node takes priority over the user's selected node for the displayed name.
     */
    private fun refreshNode() {
        val currentNode = GoxApiCoreApp.localNode ?: viewModelUser.currentVpnNode
        if (currentNode != null) {
            binding.mainPage.bindNodeName(currentNode)
        } else {
            binding.mainPage.resetNodeName()
        }
    }

    private fun applyFastestReachableNode() {
        // Drop nodes blocked by the current remote blocklist, then keep only reachable ones.
        val unblocked = GoxApiRemoteConfig.getInstance().filterUnblockedNodes(viewModelProxy.displayList.value)
        // The range is inclusive, so delays 0, 120 and 6000 leave only the node with 120.
        val tested = unblocked.filter { it.delay in 1..5999 }
        // While idle and not connecting, select the fastest reachable node.
        if (!isCurrentlyConnected() && !binding.mainPage.isConnecting()) {
            // On equal delays minByOrNull keeps the first node in display-list order.
            val best = tested.minByOrNull { it.delay }
            // Only switch the target node; connecting is left to the user.
            if (best != null) viewModelUser.bindVpnNodeData(best)
            refreshNode()
            return
        }
        // While connected or connecting the target node is never switched. Only the delay shown
        // for the current and local nodes is updated, from reachable results only.
        applyTestedDelay(tested)
        refreshNode()
    }

    private fun applyTestedDelay(testedNodes: List<GoxApiNode>) {
        // listOfNotNull skips whichever of the two nodes is absent, and updates happen in place on
        // those objects.
        val targets = listOfNotNull(viewModelUser.currentVpnNode, GoxApiCoreApp.localNode)
        for (target in targets) {
            // Prefer the tested delay; otherwise fall back to the delay stored for this node.
            val testedNode = testedNodes.firstOrNull { it.name == target.name }
            // A target with neither a tested delay nor a stored delay is left unchanged.
            val delay = testedNode?.delay ?: NodeDelayStore.get(target) ?: continue
            // Keep msState as the sucState.
            target.delay = delay
            target.sucState = target.msState
        }
    }

    override fun vpnStateChange(event: GoxBoxVpnSdk.ConnectionEvent) {
        try {
            // The session is marked before the UI refresh so that intentToConnectSucPage can tell
            // whether the result screen has already opened for this connect.
            if (event.state == GoxBoxVpnSdk.ConnectionState.CONNECTING) {
                ConnectResultActivity.markConnectSessionStarted()
            }
            binding.mainPage.refreshConnectState(event.state)
            // A null or blank message ends handling after the state refresh, so no dialog is
            // shown.
            val reason = event.message?.takeIf { it.isNotBlank() } ?: return
            if (isConnectResultForeground()) {
                // A connect screen is on top; only quota-limit reasons are kept
                // to be shown once it is gone.
                when (event.reason) {
                    // Other reasons are dropped while a connect screen is on top, and a later
                    // quota reason overwrites an earlier pending one.
                    GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED,
                    GoxBoxVpnDisconnectReason.TRAFFIC_LIMIT_REACHED -> {
                        pendingDisconnectMessage = reason
                    }

                    else -> {}
                }
            } else {
                showDisconnectMessage(reason)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun vpnNodeChange(ssNode: GoxApiNode) {
        // initBoxVpn always runs with the new node's uri, whatever the node-change source.
        binding.mainPage.bindNodeName(ssNode)
        // init box core data
        initBoxVpn(ssNode.uri)
        // NODE-originated changes are re-attributed to MAIN and the connection is restarted.
        if (App.vpnSource == VpnSource.NODE) {
            App.vpnSource = VpnSource.MAIN
            restartConnection()
        }
    }

    override fun intentToConnectSucPage() {
        // Opens the result screen at most once per connect session, and never over a connect
        // screen already showing.
        if (isConnectResultForeground() || ConnectResultActivity.hasOpenedThisConnect()) return
        val report = GoxBoxVpnSdk.lastDiagnosticReport()
        val connected = report?.ok == true
        // failReason is null when the report is missing or ok, and a missing report also counts as
        // not connected.
        val failReason = report?.takeIf { !it.ok }?.let {
            ConnectResultActivity.failReasonOf(this, it)
        }
        ConnectResultActivity.start(this, connected, failReason)
    }

    override fun bindTimeView(): AppCompatTextView {
        return binding.mainPage.provideTimeView()
    }


    override fun showVpnAlert(type: GoxBoxAlert, msg: String?) {
        try {
            // While a connect screen is on top, only the two permission alerts get through.
            if (
                isConnectResultForeground() &&
                type != GoxBoxAlert.RequestVPNPermission &&
                type != GoxBoxAlert.RequestNotificationPermission
            ) return
            // A null msg becomes empty content for the server and service error dialogs.
            val content = msg.orEmpty()
            DialogNormal.Builder().apply {
                when (type) {
                    GoxBoxAlert.RequestVPNPermission -> setContent(toResString(com.elrinix.linkbox.R.string.service_error_missing_permission))
                    GoxBoxAlert.RequestNotificationPermission -> {
                        val description = toResString(com.elrinix.linkbox.R.string.notification_permission_required_description)
                        setTitle(toResString(com.elrinix.linkbox.R.string.notification_permission_title))
                        setContent(description)
                        setOnConfirm { GoxBoxConfig.navigateToAppSettings(this@MainActivity) }
                    }

                    GoxBoxAlert.EmptyConfiguration -> setContent(toResString(com.elrinix.linkbox.R.string.service_error_empty_configuration))
                    GoxBoxAlert.StartCommandServer -> {
                        setTitle(toResString(com.elrinix.linkbox.R.string.service_error_title_start_command_server))
                        setContent(content)
                    }

                    GoxBoxAlert.CreateService -> {
                        setTitle(toResString(com.elrinix.linkbox.R.string.service_error_title_create_service))
                        setContent(content)
                    }

                    GoxBoxAlert.StartService -> {
                        setTitle(toResString(com.elrinix.linkbox.R.string.service_error_title_start_service))
                        setContent(content)
                    }

                    else -> {}
                }
            }.show(supportFragmentManager)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * A denied permission goes through showVpnAlert with a type its foreground filter always lets
     * through.
     */
    override fun onVpnPermission(granted: Boolean) {
        if (granted) {
            startActivity(Intent(this, ConnectingActivity::class.java))
        } else {
            showVpnAlert(GoxBoxAlert.RequestVPNPermission, null)
        }
    }

    /**
     * The title is restored because the drawer can stay open while another screen is on top, and
     * any pending disconnect message is handled last, after the refreshes.
     */
    override fun onResume() {
        super.onResume()
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            setPageTitle(com.elrinix.proxy.app.R.string.main_item_set)
        }
        binding.mainPage.bindRewardTimeLabel()
        refreshNode()
        refreshNativeSource(true)
        showPendingDisconnectDialog()
    }

    /**
     * The message stays pending while a connect screen is still showing; it is cleared before
     * display, so it appears once.
     */
    private fun showPendingDisconnectDialog() {
        val msg = pendingDisconnectMessage ?: return
        if (isConnectResultForeground()) return
        pendingDisconnectMessage = null
        showDisconnectMessage(msg)
    }

    private fun showDisconnectMessage(msg: String) {
        DialogNormal.Builder().setContent(msg).show(supportFragmentManager)
    }

    /**
     * The add-time button stays disabled until finish. The granted flag lets addRewardUseTime run
     * at most once per display even if rewarded fires repeatedly, and begin resets the flag.
     */
    private fun showRewardForTime() {
        binding.mainPage.setRewardTimeEnabled(false)
        var granted = false
        ssSdk.showRewarded("BtnAddTime", true, object : GoxApiConfig.OnSSDisplayListener {
            override fun begin() {
                granted = false
            }

            override fun rewarded(amount: Int, type: String) {
                if (granted) return
                granted = true
                ssSdk.addRewardUseTime()
            }

            override fun finish(suc: Boolean) {
                binding.mainPage.setRewardTimeEnabled(true)
                // The error toast appears whenever no reward was granted, whatever the value of
                // suc.
                if (!granted) showToast(R.string.tips_add_time_error)
            }
        })
    }

    /**
     * When the native placement is disabled, the container is emptied and hidden and null is
     * returned.
     */
    override fun bindNativeContainerView(): FrameLayout? {
        val container = binding.mainPage.provideNativeContainer()
        if (!GoxApiRemoteConfig.getInstance().isAdPlacementEnabled(AdPlacement.NATIVE_HOME)) {
            container.removeAllViews()
            container.isVisible = false
            return null
        }
        return container
    }

    /**
     * True while either connect screen is showing; this gates alerts, disconnect dialogs and the
     * result screen.
     */
    private fun isConnectResultForeground(): Boolean {
        return ConnectingActivity.isShowing || ConnectResultActivity.isShowing()
    }

    override fun onAppLifeObserver(bBackground: Boolean) {}
}
