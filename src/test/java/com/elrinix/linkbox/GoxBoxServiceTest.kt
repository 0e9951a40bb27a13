package com.elrinix.linkbox

import android.content.ComponentName
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor

import androidx.activity.ComponentActivity

import com.elrinix.linkbox.common.bean.GoxBoxAlert
import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.elrinix.linkbox.core.GoxBoxVpnSdk.ConnectionState.CONNECTED
import com.elrinix.linkbox.core.GoxBoxVpnSdk.ConnectionState.CONNECTING
import com.elrinix.linkbox.core.GoxBoxVpnSdk.ConnectionState.DISCONNECTED
import com.elrinix.linkbox.core.services.GoxBoxService

import io.nekohasekai.libbox.BoxService

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GoxBoxServiceTest.ShadowVpnBuilder::class, GoxBoxServiceTest.ShadowServiceStarts::class])
class GoxBoxServiceTest {
    /** The app's own service starts: Robolectric lists each bind among the started services, which Android never starts. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    class ShadowServiceStarts : ShadowContextImpl() {
        @Implementation
        override fun startForegroundService(service: Intent?): ComponentName? = super.startForegroundService(service).also { started += service!! }

        companion object {
            val started = ConcurrentLinkedQueue<Intent>()
        }
    }

    /** The device side of a TUN (the JVM lacks Android's address parser): a plain file stands in for the interface. */
    @Implements(VpnService.Builder::class)
    open class ShadowVpnBuilder {
        @RealObject
        lateinit var builder: VpnService.Builder

        @Implementation
        fun addAddress(address: String, prefixLength: Int) = builder

        @Implementation
        fun addRoute(address: String, prefixLength: Int) = builder

        @Implementation
        fun addDnsServer(address: String) = builder

        @Implementation
        open fun establish(): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    private fun waitFor(what: String, step: () -> Unit = {}, done: () -> Boolean) {
        repeat(400) {
            if (done()) return
            step()
            looper.idle()
            Thread.sleep(25)
        }
        fail("timed out waiting for $what: ${GoxBoxVpnSdk.runtimeState.value}")
    }

    @Test
    fun sessionsRunOnTheEngineAndEndByTrafficLimitCountdownAndUnknownNode() {
        val service = Robolectric.buildService(GoxBoxService::class.java).create()
        val binder = service.get().onBind(Intent(app, GoxBoxService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GoxBoxService::class.java), binder)
        GoxBoxVpnSdk.initializeSdk(
            app, ComponentActivity::class.java, "socks5://user:pass@127.0.0.1:1080", true, GoxBoxVpnSdk.TunnelMode.HEV_SOCKS, "RU"
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        val launcher = activity.registerForActivityResult(GoxBoxVpnSdk.PrepareService()) {}
        val events = mutableListOf<GoxBoxVpnSdk.ConnectionEvent>()
        GoxBoxVpnSdk.observeConnectionEvents(activity, emitCurrent = false) { events += it }
        val alerts = CopyOnWriteArrayList<GoxBoxAlert>()
        val speeds = CopyOnWriteArrayList<Long>()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { GoxBoxVpnSdk.alerts.collect { alerts += it.type } }
        scope.launch { GoxBoxVpnSdk.speed.collect { speeds += it.downlink } }
        var received = 1_000
        ShadowTrafficStats.setTotalRxBytes(received)
        ShadowTrafficStats.setTotalTxBytes(0)
        fun connect(config: GoxBoxVpnSdk.Config) {
            events.clear()
            if (!GoxBoxVpnSdk.connectService(activity, launcher, GoxBoxVpnSdk.ConnectRequest(config))) {
                ShadowVpnService.setPrepareResult(null) // the user grants the VPN consent
                GoxBoxVpnSdk.handlePrepareResult(true)
            }
            var started: Intent? = null
            waitFor("service start") { ShadowServiceStarts.started.poll()?.also { started = it } != null }
            service.withIntent(started).startCommand(0, 1)
        }

        // 1: the engine gets the generated config; the traffic policy ends the session.
        connect(GoxBoxVpnSdk.Config(sessionLimitMs = 60_000, trafficPolicy = GoxBoxVpnSdk.TrafficPolicy.Enabled(5_000, 0, 0, 200)))
        waitFor("connected") { events.lastOrNull()?.state == CONNECTED }
        val engineConfig = BoxService.started!!.config
        val proxy = engineConfig.getAsJsonArray("outbounds")[0].asJsonObject
        assertEquals("socks 127.0.0.1 user", "${proxy["type"].asString} ${proxy["server"].asString} ${proxy["username"].asString}")
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 10808), 1_000) }
        waitFor("traffic limit", step = { ShadowTrafficStats.setTotalRxBytes(++received * 1_000) }) {
            events.lastOrNull()?.state == DISCONNECTED
        }
        assertEquals(listOf(CONNECTING, CONNECTED, DISCONNECTED), events.map { it.state })
        assertEquals(GoxBoxVpnDisconnectReason.TRAFFIC_LIMIT_REACHED, events.last().reason)
        assertNull(BoxService.started)

        // 2: traffic rates reach the speed flow; the session countdown ends the session.
        connect(GoxBoxVpnSdk.Config(sessionLimitMs = 6_000, trafficPolicy = GoxBoxVpnSdk.TrafficPolicy.Disabled))
        waitFor("speed", step = { ShadowTrafficStats.setTotalRxBytes(++received * 1_000) }) {
            events.lastOrNull()?.state == CONNECTED && speeds.any { it > 0 }
        }
        looper.idleFor(Duration.ofSeconds(7))
        waitFor("time limit") { events.lastOrNull()?.state == DISCONNECTED }
        assertEquals(GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED, events.last().reason)

        // 3: a node URI of no known scheme gives no config.
        connect(GoxBoxVpnSdk.Config(configSource = GoxBoxVpnSdk.ConfigSource.Raw("ss://YWVzOnB3@example.com:8388")))
        waitFor("alert") { GoxBoxAlert.EmptyConfiguration in alerts }
        assertNull(BoxService.started)
        scope.cancel()
    }
}
