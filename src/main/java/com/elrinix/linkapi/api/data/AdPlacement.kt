/*
 * Lists each ad placement and ties it to the scene type it belongs to, interstitial or native.
 */
package com.elrinix.linkapi.api.data

enum class AdPlacement(val sceneType: SceneType) {
    INTERS_DISCONNECT(SceneType.INTERS),
    INTERS_LOCATION(SceneType.INTERS),
    INTERS_CONNECT_RESULT(SceneType.INTERS),
    INTERS_NON_CONNECT_CLICK(SceneType.INTERS),
    NATIVE_HOME(SceneType.NATIVE),
    NATIVE_CONNECT_RESULT(SceneType.NATIVE),
}
