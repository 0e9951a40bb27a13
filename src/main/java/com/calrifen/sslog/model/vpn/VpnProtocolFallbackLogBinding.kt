/*
 * Contract for a type that builds a VpnProtocolFallbackParams when asked.
 */
package com.calrifen.sslog.model.vpn

interface VpnProtocolFallbackLogBinding {
    fun vpnProtocolFallback(): VpnProtocolFallbackParams
}
