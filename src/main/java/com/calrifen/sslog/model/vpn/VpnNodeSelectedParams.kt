/*
 * Holds the fields of one node-selected log entry; only selectedChildOutbound, socksSessionIndex
 * and socksSessionId default to null, so every other nullable field must be given.
 */
package com.calrifen.sslog.model.vpn

data class VpnNodeSelectedParams(
    val vpnSessionId: String,
    val serverId: String,
    val providerName: String?,
    val nodeRegion: String?,
    val selectionMode: VpnSelectionMode,
    val protocol: VpnProtocol?,
    val transport: VpnTransport?,
    val port: Int?,
    val candidateCount: Int?,
    val selectionScoreBucket: VpnSelectionScoreBucket?,
    val selectedChildOutbound: String? = null,
    val socksSessionIndex: Int? = null,
    val socksSessionId: String? = null,
    val configVersion: String?,
)
