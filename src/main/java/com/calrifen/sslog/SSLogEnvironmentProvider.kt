/*
 * Every method is a plain synchronous query, and isAdSceneEnabled takes its scene as Any, so the
 * scene's type is not checked here.
 */
package com.calrifen.sslog

/**
 * The app's current state as the log part reads it for the common event fields.
 */
interface SSLogEnvironmentProvider {
    fun currentScreenName(): String
    fun isAppInBackground(): Boolean
    fun isVpnActive(): Boolean
    fun isRemoteConfigApplied(): Boolean
    fun isAdSceneEnabled(scene: Any): Boolean
    fun vpnState(): String
}
