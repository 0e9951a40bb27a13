/*
 * A mutable VPN session telemetry record whose var properties can be changed in place after
 * construction.
 */
package com.calrifen.sslog.model.vpn

/**
 * Only the two IDs and vpnType must be given; vpnStartTime takes the clock time at construction,
 * other numbers zero, and both flags false.
 */
data class VpnTelemetrySessionState(
    var vpnSessionId: String,
    var connectionId: String,
    var vpnType: Int,
    var nodeName: String = "",
    var nodeCode: String = "",
    var vpnStartTime: Long = System.currentTimeMillis(),
    var vpnConnectedTime: Long = 0L,
    var vpnDisConnectedTime: Long = 0L,
    var connectMs: Long = 0L,
    var vpnStatus: Int = 0,
    var vpnErrorMsg: String = "",
    var uploadBytes: Long = 0L,
    var downloadBytes: Long = 0L,
    var totalBytes: Long = 0L,
    var connectionResultReported: Boolean = false,
    var disconnectionReported: Boolean = false
)
