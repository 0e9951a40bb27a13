/*
 * On a traffic limit event, records the converted event in runtime state, then disconnects with
 * the traffic-limit reason.
 */
package com.elrinix.linkbox.core

import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason

internal class TrafficLimitCallback : GoxBoxVpnEngine.VpnTrafficLimitCallback {
    override fun onVpnTrafficLimit(event: GoxBoxVpnEngine.TrafficLimitEvent) {
        GoxBoxVpnSdk._runtimeState.value = GoxBoxVpnSdk._runtimeState.value.copy(trafficLimitEvent = with(GoxBoxVpnSdk) { event.toSdk() })
        GoxBoxVpnSdk.disconnectService(GoxBoxVpnDisconnectReason.TRAFFIC_LIMIT_REACHED)
    }
}
