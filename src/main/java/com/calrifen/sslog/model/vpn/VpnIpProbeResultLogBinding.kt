/*
 * Declares one method that returns non-null IP probe parameters, whereas the factory hook of the
 * same name may return null.
 */
package com.calrifen.sslog.model.vpn

interface VpnIpProbeResultLogBinding {
    fun vpnIpProbeResult(): VpnIpProbeResultParams
}
