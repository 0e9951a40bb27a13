package com.calrifen.sslog

/**
 * IP probe state of one ad trigger: ipInfo and adIpInfo fall back to "0.0.0.0", mainIpInfo is the
 * main probe's own result.
 */
data class SSLogAdTriggerInfo(
    val triggerId: String,
    val ipInfo: SSLogIpInfo? = null,
    val adIpInfo: SSLogIpInfo? = null,
    val mainIpInfo: SSLogIpInfo? = null,
    val ipResolved: Boolean = false,
    val ipProbeDurationMs: Long? = null,
    val ipProbeErrorCode: String? = null,
    val adIpProbeErrorCode: String? = null,
)
