/*
 * Base activity that owns one GoxApiCore for its lifetime and sends VPN actions to it. It also
 * routes the core's callbacks to abstract hooks that subclasses implement. The core is started in
 * onCreate and destroyed in onDestroy, before the superclass teardown. initBoxVpn sets up the VPN
 * SDK with fixed options, starts alert collection and then starts the ad platform. The ad
 * platform's block schedules the daily worker and refreshes native content.
 */
package com.elrinix.proxy.app.ui

import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elrinix.linkapi.api.GoxApiCore
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkbox.common.bean.GoxBoxAlert
import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason
import com.elrinix.linkbox.core.GoxBoxVpnEngine
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.elrinix.proxy.app.GoxDayWorkerScheduler
import kotlinx.coroutines.launch

abstract class GoxBoxActivity : PageBar(), GoxApiCore.Callbacks {

    /**
     * This lazy uses no synchronization, so first access should come from one thread. This
     * activity is passed both as the context and as the Callbacks receiver.
     */
    val ssSdk by lazy(LazyThreadSafetyMode.NONE) {
        GoxApiCore(this, viewModelUser, this)
    }
    
    abstract fun bindTimeView(): AppCompatTextView

    /**
     * This flag is set before the try block. If initialization throws, later calls still take the
     * rebind-only branch and never retry the full setup.
     */
    private var initScheduled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ssSdk.start()
    }

    override fun onDestroy() {
        // The core is torn down while the activity is still valid, before the superclass runs its
        // own destruction.
        ssSdk.onDestroy()
        super.onDestroy()
    }

    fun initBoxVpn(uri: String) {
        // After the first call only the engine config is rebound.
        if (initScheduled) {
            GoxBoxVpnEngine.instance.bindVpnEngineConfig(this, uri)
            return
        }
        initScheduled = true

        try {
            // Any throwable from SDK init, the alert observer or the ad-platform start is printed
            // and swallowed. Callers get no failure signal.
            GoxBoxVpnSdk.initializeSdk(
                application,
                MainActivity::class.java,
                uri,
                true,
                GoxBoxVpnSdk.TunnelMode.HEV_SOCKS,
                "RU"
            )
            observeVpnAlert()
            // The block runs only when startAdPlatform invokes it. Scheduling the worker and
            // refreshing native content wait on that call.
            ssSdk.startAdPlatform {
                GoxDayWorkerScheduler.schedule(this)
                refreshNativeSource(true)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun observeVpnAlert() {
        lifecycleScope.launch {
            // These child coroutines are cancelled when the activity drops below STARTED and
            // relaunched when it is started again. Alerts are therefore only collected while the
            // activity is started.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    GoxApiRemoteConfig.getInstance().currentConfig.enableGuide
                }
                launch {
                    GoxBoxVpnSdk.alerts.collect { alert ->
                        showVpnAlert(alert.type, alert.message)
                    }
                }
            }
        }
    }

    fun bindVpnNodeData(nodeInfo: GoxApiNode) {
        ssSdk.bindVpnNodeData(nodeInfo)
    }

    fun isCurrentlyConnected(): Boolean {
        return ssSdk.isCurrentConnected()
    }

    fun applySelectedNodeResult(node: GoxApiNode) {
        ssSdk.applySelectedNodeResult(node)
    }

    fun restartConnection() {
        ssSdk.restartConnect()
    }

    fun startServiceForSelectedNode() = ssSdk.startServiceForSelectedNode()

    /**
     * With no arguments, the stop is reported as UNKNOWN and the ad-load check is off.
     */
    fun stopVPN(
        reason: GoxBoxVpnDisconnectReason = GoxBoxVpnDisconnectReason.UNKNOWN,
        bCheckAdLoad: Boolean = false
    ) = ssSdk.stopVPN(reason, bCheckAdLoad)

    abstract fun vpnStateChange(event: GoxBoxVpnSdk.ConnectionEvent)
    abstract fun vpnNodeChange(ssNode: GoxApiNode)
    abstract fun showVpnAlert(type: GoxBoxAlert, msg: String?)
    abstract fun intentToConnectSucPage()

    override fun onVpnStateChange(event: GoxBoxVpnSdk.ConnectionEvent) {
        // Exceptions from the subclass hook are printed and swallowed, so they do not propagate
        // back into the core's callback.
        try {
            vpnStateChange(event)
            event.message
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onVpnNodeChange(ssNode: GoxApiNode) {
        vpnNodeChange(ssNode)
    }

    override fun onConnectSuccessPage() {
        intentToConnectSucPage()
    }

    /**
     * The core gets its timer view from whatever view the subclass binds.
     */
    override fun provideTimeView(): AppCompatTextView {
        return bindTimeView()
    }
}
