/*
 * Declares what an ad backend must provide for each SceneType: one-time platform setup, loading a
 * scene's ad with a load listener, a readiness check, and display through a display listener, with
 * native variants that render into a caller-supplied FrameLayout.
 */
package com.elrinix.linkapi.ads

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.elrinix.linkapi.api.GoxApiConfig
import com.elrinix.linkapi.api.data.SceneType

interface GoxApiAdPlatform {
    fun initPlatform(context: Context, callback: (() -> Unit)? = null)
    fun loadSource(context: Context, type: SceneType, callback: GoxApiConfig.OnGpLoadListener? = null)
    /**
     * Answers directly for a single scene type, with no listener, unlike loadSource.
     */
    fun bReady(context: Context, type: SceneType): Boolean


    /**
     * The container is optional here, while the native-specific methods below require a non-null
     * FrameLayout.
     */
    fun loadAndShow(
        activity: Activity,
        type: SceneType,
        callback: GoxApiConfig.OnGpDisplayListener? = null,
        nativeContainer: FrameLayout? = null
    )

    /**
     * bHorizontal sits before the callback, so callers who omit it must pass callback by name.
     */
    fun loadNativeAndShow(
        activity: Activity,
        nativeContainer: FrameLayout,
        bHorizontal: Boolean = true,
        callback: GoxApiConfig.OnGpDisplayListener?
    )

    fun showNativeSource(
        activity: Activity,
        nativeContainer: FrameLayout,
        bHorizontal: Boolean = true,
        callback: GoxApiConfig.OnGpDisplayListener?
    )

    fun showSource(
        activity: Activity,
        type: SceneType,
        callback: GoxApiConfig.OnGpDisplayListener? = null,
        nativeContainer: FrameLayout? = null
    )
}
