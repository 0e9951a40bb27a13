/*
 * Shared helpers for the ad tests. HostActivity is a bare screen that runs a GoxApiCore with empty
 * UI and VPN callbacks. StartActivity only subclasses HostActivity. adsOn loads a remote config
 * enabling every ad scene, and idle advances the main looper. adsOn writes the config JSON to a
 * temporary file, points the gox.remoteconfig system property at it, and waits for the config's
 * start callback, polling the main looper. It clears the property only after that callback.
 */
package com.elrinix.linkapi.ads

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.elrinix.linkapi.api.GoxApiBaseActivity
import com.elrinix.linkapi.api.GoxApiCore
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.waitUntil
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.data.SceneType
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A screen like the app's home: it holds the VPN screen controller and skips the user-info request. */
open class HostActivity : GoxApiBaseActivity(), GoxApiCore.Callbacks {
    /**
     * Built on first use without locking. The core receives this activity both as its context and
     * as its Callbacks, plus the inherited viewModelUser.
     */
    val core by lazy(LazyThreadSafetyMode.NONE) { GoxApiCore(this, viewModelUser, this) }
    private val timeView by lazy { AppCompatTextView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is already in place while the base class
        // creates its views.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        core.start()
    }

    override fun bindUiView(): View = FrameLayout(this)
    /**
     * Turns off the user-info request, so hosting this screen does not trigger it.
     */
    override fun startUiView() = setBReqUserInfo(false)
    override fun startUiEvent() {}
    override fun bindNativeContainerView(): FrameLayout? = null
    override fun onVpnStateChange(event: GoxBoxVpnSdk.ConnectionEvent) {}
    override fun onVpnPermission(granted: Boolean) {}
    override fun onVpnNodeChange(ssNode: GoxApiNode) {}
    override fun onAppLifeObserver(bBackground: Boolean) {}
    override fun provideTimeView() = timeView
}

/** Named as the app's splash screen, which the code recognises by its simple name. */
class StartActivity : HostActivity()

/** Remote config (through its stand-in) with ads on and every scene given an ad unit. */
fun adsOn() {
    val config = GoxApiRemoteConfig.getInstance()
    /**
     * One entry per SceneType, each enabled, using its typeString as the scene name and in the ad
     * id. For example, a scene whose typeString is X gets adId unit-X.
     */
    val scenes = SceneType.values().joinToString(",") { """{"scene":"${it.typeString}","enable":true,"adId":"unit-${it.typeString}"}""" }
    val values = """{"goxlocal":{"version":${config.currentConfig.version + 1},"enable":true,"scenes":[$scenes]}}"""
    System.setProperty("gox.remoteconfig", File.createTempFile("goxlocal", ".json").apply { deleteOnExit(); writeText(values) }.path)
    var reported = false
    config.start(RuntimeEnvironment.getApplication()) { reported = true }
    /**
     * waitUntil idles the main looper on every pass, so a callback posted there still gets a
     * chance to run. It fails after its default 10 seconds.
     */
    waitUntil { reported }
    /**
     * The property stays set for the whole start and is cleared only after start has reported
     * back.
     */
    System.clearProperty("gox.remoteconfig")
}

/**
 * idleFor advances the paused main looper's clock by ms and runs the tasks that fall due. With the
 * default of 0, it runs only tasks already due.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
