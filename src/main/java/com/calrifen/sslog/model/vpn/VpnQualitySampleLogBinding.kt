/*
 * Contract for a type that returns a VpnQualitySampleParams when called.
 */
package com.calrifen.sslog.model.vpn

interface VpnQualitySampleLogBinding {
    fun vpnQualitySample(): VpnQualitySampleParams
}
