/*
 * Test environment for the API tests. ApiTestApp sets the gox.redirect property to the shared
 * backend's URL and marks the network as validated Wi-Fi before the app's own onCreate runs.
 * validatedWifi does the network part, StandIns holds the one shared server, and waitUntil polls a
 * condition while driving the main looper.
 */
package com.elrinix.linkapi.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.elrinix.stubs.GoxBackendServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app's own Application on a validated Wi-Fi network, with gox.redirect on the stand-in server. */
class ApiTestApp : GoxApiCoreApp() {
    override fun onCreate() {
        // Both steps come before super.onCreate, so whatever the app starts there already sees the
        // redirect and an online network.
        System.setProperty("gox.redirect", StandIns.backend.url)
        validatedWifi(this)
        super.onCreate()
    }
}

/** The host's active network becomes a validated Wi-Fi with internet, as a device online reports it. */
fun validatedWifi(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // The capabilities are attached to whatever network is currently active, so the
    // ConnectivityManager answers for that network report Wi-Fi, internet and validated.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** One backend and IP-info stand-in for all tests of this JVM's sandbox. */
object StandIns {
    /**
     * Started once, on first use, and shared by every test in the JVM. A test that stops it must
     * start it again.
     */
    val backend: GoxBackendServer by lazy { GoxBackendServer().start() }
}

fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Each pass runs pending main-looper tasks and then sleeps 20 ms so work on other threads
        // can progress. check throws IllegalStateException once the deadline has passed.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
