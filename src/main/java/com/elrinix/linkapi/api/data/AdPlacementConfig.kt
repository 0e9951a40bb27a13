/*
 * Holds an optional switch per ad placement and reports whether a given placement may show ads.
 */
package com.elrinix.linkapi.api.data

data class AdPlacementConfig(
    var intersDisconnect: Boolean? = null,
    var intersLocation: Boolean? = null,
    var intersConnectResult: Boolean? = null,
    var intersNonConnectClick: Boolean? = null,
    var nativeHome: Boolean? = null,
    var nativeConnectResult: Boolean? = null,
) {
    // A placement without an explicit setting counts as enabled.
    fun isEnabled(placement: AdPlacement): Boolean =
        when (placement) {
            // Because this when is an expression covering every AdPlacement, a new constant needs
            // a branch here; for example, nativeHome = false gives false, and null gives true.
            AdPlacement.INTERS_DISCONNECT -> intersDisconnect
            AdPlacement.INTERS_LOCATION -> intersLocation
            AdPlacement.INTERS_CONNECT_RESULT -> intersConnectResult
            AdPlacement.INTERS_NON_CONNECT_CLICK -> intersNonConnectClick
            AdPlacement.NATIVE_HOME -> nativeHome
            AdPlacement.NATIVE_CONNECT_RESULT -> nativeConnectResult
        } ?: true
}
