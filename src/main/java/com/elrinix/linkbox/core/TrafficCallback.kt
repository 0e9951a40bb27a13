/*
 * Converts each engine traffic usage to the SDK form, stores it in runtime state, then notifies
 * traffic observers.
 */
package com.elrinix.linkbox.core

internal class TrafficCallback : GoxBoxVpnEngine.VpnTrafficCallback {
    override fun onVpnTrafficUsage(usage: GoxBoxVpnEngine.VpnTrafficUsage) {
        val sdkUsage = with(GoxBoxVpnSdk) { usage.toSdk() }
        GoxBoxVpnSdk._runtimeState.value = GoxBoxVpnSdk._runtimeState.value.copy(trafficUsage = sdkUsage)
        GoxBoxVpnSdk.notifyTrafficObservers(sdkUsage)
    }
}
