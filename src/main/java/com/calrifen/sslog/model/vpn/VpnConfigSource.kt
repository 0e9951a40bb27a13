/*
 * Lists where a config came from, and each constant carries its lowercase log string in value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnConfigSource(
    override val value: String
) : VpnLogEnumValue {
    BACKEND_API("backend_api"),
    FIREBASE_REMOTE_CONFIG("firebase_remote_config"),
    LOCAL_ASSETS("local_assets"),
    LOCAL_CACHE("local_cache"),
    FCM_PUSH("fcm_push"),
    RUNTIME_FALLBACK("runtime_fallback")
}
