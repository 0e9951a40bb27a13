/*
 * Lets an implementer supply the parameters for a node-selected log entry.
 */
package com.calrifen.sslog.model.vpn

interface VpnNodeSelectedLogBinding {
    fun vpnNodeSelected(): VpnNodeSelectedParams
}
