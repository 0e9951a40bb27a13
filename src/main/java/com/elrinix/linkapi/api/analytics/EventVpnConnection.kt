/*
 * VPN connection event whose bundle is built from a VpnLogData. An exception while filling it is
 * printed and then ignored.
 */
package com.elrinix.linkapi.api.analytics

import com.elrinix.linkapi.api.data.putDataClassFlatten

class EventVpnConnection(vpnLogData: VpnLogData): AnalyticsEvent("vpn_connection") {

    init {
        try {
            bundle.putDataClassFlatten(vpnLogData)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

}
