/*
 * Gathers the module binding and fifteen per-event VPN binding interfaces into one type, so a
 * single implementer answers for every VPN log event kind.
 */
package com.calrifen.sslog.model.vpn

import com.calrifen.sslog.SSLogModuleBinding

interface SSVpnLogBinding : SSLogModuleBinding,
    VpnPermissionResultLogBinding,
    VpnConfigFetchResultLogBinding,
    VpnServerProbeResultLogBinding,
    VpnNodeProbeResultLogBinding,
    VpnNodeSelectedLogBinding,
    VpnConnectionStartLogBinding,
    VpnConnectionPhaseLogBinding,
    VpnProtocolFallbackLogBinding,
    VpnConnectionResultLogBinding,
    VpnIpProbeResultLogBinding,
    VpnConnectivityCheckLogBinding,
    VpnNetworkDiagnosticLogBinding,
    VpnQualitySampleLogBinding,
    VpnDisconnectionLogBinding,
    VpnSessionSummaryLogBinding
