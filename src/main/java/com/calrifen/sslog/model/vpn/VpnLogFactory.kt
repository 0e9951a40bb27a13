/*
 * Gathers optional VPN event parameters through overridable hooks, and every hook returns null
 * unless a subclass overrides it. trackWith calls each hook once, in a fixed order, and passes
 * each non-null result to the matching SSVpnLogManager track method. Null results are skipped and
 * nothing is sent for them. The sending order follows a connection's lifecycle, from permission
 * through session summary, and does not match the order in which the hooks are declared.
 */
package com.calrifen.sslog.model.vpn

/**
 * VPN 业务事件的最小聚合点。
 */
open class VpnLogFactory {
    /**
     * Returning null leaves this event unsent. An override that returns a value causes it to be
     * sent on every trackWith call.
     */
    open fun vpnPermissionResult(): VpnPermissionResultParams? = null

    open fun vpnConfigFetchResult(): VpnConfigFetchResultParams? = null

    open fun vpnServerProbeResult(): VpnServerProbeResultParams? = null

    open fun vpnNodeProbeResult(): VpnNodeProbeResultParams? = null

    open fun vpnConnectionResult(): VpnConnectionResultParams? = null

    open fun vpnIpProbeResult(): VpnIpProbeResultParams? = null

    open fun vpnQualitySample(): VpnQualitySampleParams? = null

    open fun vpnDisconnection(): VpnDisconnectionParams? = null

    open fun vpnSessionSummary(): VpnSessionSummaryParams? = null

    open fun vpnNodeSelected(): VpnNodeSelectedParams? = null

    open fun vpnConnectionStart(): VpnConnectionStartParams? = null

    open fun vpnProtocolFallback(): VpnProtocolFallbackParams? = null

    open fun vpnConnectivityCheck(): VpnConnectivityCheckParams? = null
    open fun vpnConnectionPhase(): VpnConnectionPhaseParams? = null
    open fun vpnNetworkDiagnostic(): VpnNetworkDiagnosticParams? = null

    /**
     * Each call sends every current non-null event again, so calling this twice duplicates them.
     * The manager's track methods only see non-null parameters.
     */
    internal fun trackWith(manager: SSVpnLogManager) {
        vpnPermissionResult()?.let(manager::trackPermissionResult)
        vpnConfigFetchResult()?.let(manager::trackConfigFetchResult)
        vpnServerProbeResult()?.let(manager::trackServerProbeResult)
        vpnNodeProbeResult()?.let(manager::trackNodeProbeResult)
        vpnNodeSelected()?.let(manager::trackNodeSelected)
        vpnConnectionStart()?.let(manager::trackConnectionStart)
        // The phase event is sent after connection start and before fallback, even though its hook
        // is declared later in the class.
        vpnConnectionPhase()?.let(manager::trackConnectionPhase)
        vpnProtocolFallback()?.let(manager::trackProtocolFallback)
        vpnConnectionResult()?.let(manager::trackConnectionResult)
        vpnIpProbeResult()?.let(manager::trackIpProbeResult)
        vpnConnectivityCheck()?.let(manager::trackConnectivityCheck)
        vpnNetworkDiagnostic()?.let(manager::trackNetworkDiagnostic)
        vpnQualitySample()?.let(manager::trackQualitySample)
        vpnDisconnection()?.let(manager::trackDisconnection)
        // The session summary goes out last, after the disconnection event.
        vpnSessionSummary()?.let(manager::trackSessionSummary)
    }
}
