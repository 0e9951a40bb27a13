/*
 * Exposes VPN connection, node selection, login and ad display operations to an activity by
 * forwarding each call unchanged to one GoxApiVpnActivityHolder built from the constructor's
 * activity, view model and callbacks. The holder is created on the first method call, not in the
 * constructor. The Callbacks interface is how the holder reports connection, permission, node and
 * app-lifecycle changes back to the caller.
 */
package com.elrinix.linkapi.api

import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatTextView
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.viewmodel.GoxApiUserViewModel
import com.elrinix.linkapi.common.GoxApiVpnActivityHolder
import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason
import com.elrinix.linkbox.core.GoxBoxVpnSdk

class GoxApiCore(
    activity: ComponentActivity,
    viewModelUser: GoxApiUserViewModel,
    callbacks: Callbacks
) {
    /**
     * Lazy with NONE takes no lock, so the first access must not race across threads. Each later
     * call reuses the same holder, and onDestroy also goes through it, so calling onDestroy first
     * would create the holder only to destroy it.
     */
    private val vpnHolder: GoxApiVpnActivityHolder by lazy(LazyThreadSafetyMode.NONE) {
        GoxApiVpnActivityHolder(activity, viewModelUser, callbacks)
    }

    fun start() {
        vpnHolder.startInterfaceView()
    }

    fun startAdPlatform(callback: () -> Unit) {
        vpnHolder.initializeAdSource(callback)
    }

    fun login() {
        vpnHolder.requestUserInfo()
    }

    fun bindVpnNodeData(nodeInfo: GoxApiNode) {
        vpnHolder.bindVpnNodeData(nodeInfo)
    }

    fun isCurrentConnected(): Boolean {
        return vpnHolder.isCurrentConnected()
    }


    fun applySelectedNodeResult(node: GoxApiNode) {
        vpnHolder.applySelectedNodeResult(node)
    }

    fun restartConnect() {
        vpnHolder.restartConnect()
    }

    fun startServiceForSelectedNode() {
        vpnHolder.startServiceForSelectedNode()
    }


    /**
     * Both parameters have defaults, so a bare stopVPN() passes UNKNOWN as the reason and false
     * for bCheckAdLoad.
     */
    fun stopVPN(reason: GoxBoxVpnDisconnectReason = GoxBoxVpnDisconnectReason.UNKNOWN, bCheckAdLoad : Boolean = false) {
        vpnHolder.stopVpn(reason, bCheckAdLoad)
    }

    fun showInterstitial(
        triggerSource: String,
        canLoad: Boolean = true,
        callback: GoxApiConfig.OnSSDisplayListener? = null
    ) {
        vpnHolder.showInterSource(triggerSource, canLoad, callback)
    }

    fun showRewarded(
        triggerSource: String,
        canLoad: Boolean = true,
        callback: GoxApiConfig.OnSSDisplayListener? = null
    ) {
        vpnHolder.showRewardSource(triggerSource, canLoad, callback)
    }

    fun addRewardUseTime() {
        vpnHolder.addRewardUseTime()
    }

    fun onDestroy() {
        vpnHolder.onDestroy()
    }

    /**
     * Implemented by the caller and passed to the holder. provideTimeView has a non-null return
     * type, so an implementation must always supply a view.
     */
    interface Callbacks {
        fun onVpnStateChange(event: GoxBoxVpnSdk.ConnectionEvent)

        fun onVpnPermission(granted: Boolean)

        fun onVpnNodeChange(ssNode: GoxApiNode)

        fun onAppLifeObserver(bBackground: Boolean)

        fun provideTimeView(): AppCompatTextView

        /**
         * Default no-op so existing implementations don't need to override.
         */
        fun onConnectSuccessPage() = Unit
    }
}
