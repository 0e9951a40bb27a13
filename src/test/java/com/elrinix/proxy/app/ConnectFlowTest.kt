/*
 * Drives the home screen through connect, disconnect and session-limit flows under Robolectric,
 * with the VPN service running in the same process. The shadows make establishing the tunnel
 * register a connected VPN network with ConnectivityManager, and let that network's lookups and
 * connections go through the JVM's own networking. Each test first calls openHome, which binds the
 * app to this test's single GoxBoxService and follows StartActivity to MainActivity. From then on,
 * step feeds every service start the app has queued into that instance and advances the main
 * looper. tearDown disconnects, waits until the SDK reports no connection, and restores the
 * process-wide property, ad fill and scheduler that the tests change.
 */
package com.elrinix.proxy.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.StandIns
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.utils.GoxApiTaskScheduler
import com.elrinix.linkapi.api.waitUntil
import com.elrinix.linkbox.GoxBoxServiceTest
import com.elrinix.linkbox.common.GoxBoxConfig
import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason
import com.elrinix.linkbox.core.GoxBoxVpnEngine
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.elrinix.linkbox.core.GoxBoxVpnSdk.ConnectionState
import com.elrinix.linkbox.core.services.GoxBoxService
import com.elrinix.proxy.app.ui.ConnectResultActivity
import com.elrinix.proxy.app.ui.ConnectingActivity
import com.elrinix.proxy.app.ui.LocationActivity
import com.elrinix.proxy.app.ui.MainActivity
import com.elrinix.proxy.app.ui.StartActivity
import com.elrinix.proxy.app.ui.view.ConnectionStatusView
import com.elrinix.proxy.app.widgets.DialogNormal
import com.yandex.mobile.ads.common.AdFill
import io.nekohasekai.libbox.Libbox
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLConnection
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService

/** Connect, disconnect and session limits from the home screen, on the engine and server stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = App::class,
    shadows = [ConnectFlowTest.ShadowVpnTun::class, ConnectFlowTest.ShadowVpnNetwork::class, GoxBoxServiceTest.ShadowServiceStarts::class],
)
class ConnectFlowTest {
    /** Android brings the VPN network up when the service establishes its interface. */
    @Implements(VpnService.Builder::class)
    class ShadowVpnTun : GoxBoxServiceTest.ShadowVpnBuilder() {
        @Implementation
        override fun establish(): ParcelFileDescriptor {
            // The network, its capabilities and its link properties are all registered before
            // super.establish returns, so anything that checks connectivity right after the
            // interface comes up finds a connected VPN network with internet capability.
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val vpn = ShadowNetwork.newInstance(100)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED)
            shadowOf(cm).addNetwork(vpn, info)
            shadowOf(cm).setNetworkCapabilities(vpn, caps)
            shadowOf(cm).setLinkProperties(vpn, LinkProperties())
            return super.establish()
        }
    }

    /** Android resolves names and opens connections on a network; Robolectric's Network can't on the JVM. */
    @Implements(Network::class)
    class ShadowVpnNetwork : ShadowNetwork() {
        @Implementation
        fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

        @Implementation
        fun openConnection(url: URL): URLConnection = url.openConnection()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun redirect() {
            // This runs once before the class, and the App created for each test reads it. Tests
            // that point it elsewhere get it restored in tearDown.
            System.setProperty("gox.redirect", StandIns.backend.url)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * There is one service instance per test instance. openHome binds to it and step delivers
     * every start to it, so the bound SDK and the started service share the same state.
     */
    private val service = Robolectric.buildService(GoxBoxService::class.java).create()
    /**
     * This is incremented before each delivered start, so the ids passed to onStartCommand begin
     * at 1 and never repeat within a test.
     */
    private var startId = 0
    private lateinit var home: ActivityController<MainActivity>
    /**
     * The getter reads through home on every access, so it fails until openHome has assigned home.
     */
    private val main get() = home.get()

    @After
    fun tearDown() {
        // A disconnect can arrive as a queued service start that only step delivers, so the wait
        // keeps stepping. A null status counts as already disconnected.
        GoxBoxVpnSdk.disconnectService(GoxBoxVpnDisconnectReason.USER_REQUESTED)
        waitUntil { step(); GoxBoxVpnSdk.getCurrentConnectionStatus().let { it == null || it == ConnectionState.DISCONNECTED } }
        // This undoes failingProbeShowsItsReasonAndRetryNodes, which points the redirect at a
        // closed port.
        System.setProperty("gox.redirect", StandIns.backend.url)
        AdFill.reset()
        // Cancelling scheduled work keeps it from running into the next test, which shares the
        // process.
        GoxApiTaskScheduler.cancelAll()
        // Its collectors of the process-wide VPN events end with it.
        if (::home.isInitialized) home.apply { get().finish() }.pause().stop().destroy()
    }

    private fun openHome() {
        // Android creates the bound service and hands its binder to the app (an earlier test in this JVM bound its own).
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, GoxBoxService::class.java), service.get().onBind(Intent(app, GoxBoxService::class.java))
        )
        GoxBoxServiceTest.ShadowServiceStarts.started.clear() // an earlier test's starts were for its own service
        // The engine reconnects now, so the SDK talks to the binder registered just above rather
        // than to one left over from an earlier test.
        GoxBoxVpnEngine.instance.reconnectService()
        // StartActivity only has to start MainActivity. Home is built from the intent it actually
        // started, so home receives whatever extras StartActivity puts on it.
        Robolectric.buildActivity(StartActivity::class.java).setup()
        home = Robolectric.buildActivity(MainActivity::class.java, nextStarted(MainActivity::class.java)).setup()
    }

    /**
     * The Robolectric clock moves forward by ms, 400 by default, and every main-looper task that
     * falls due in that window runs.
     */
    private fun idle(ms: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Android runs each start the app asked for on the one service (binds take the bind path); the clock moves on. */
    private fun step() {
        // The elvis break ends the loop once the queue is empty. Starts that a startCommand queues
        // itself are polled in the same loop, so they are delivered before the clock moves.
        while (true) service.withIntent(GoxBoxServiceTest.ShadowServiceStarts.started.poll() ?: break).startCommand(0, ++startId)
        idle(50)
    }

    private fun nextStarted(cls: Class<out Activity>): Intent {
        var found: Intent? = null
        waitUntil(45_000) {
            step()
            // generateSequence drains the started-activity queue until it finds the class, so any
            // unrelated activities started before it are discarded. The match is kept in found.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }?.also { found = it } != null
        }
        return found!!
    }

    private fun homeState() = main.findViewById<ConnectionStatusView>(R.id.connectionStatusView)!!.state

    /**
     * The conversion is the view model's own, applied to the remote-config node map, so the first
     * entry is a node the app itself would list.
     */
    private fun nodes(): List<GoxApiNode> = main.viewModelUser.convertToUiList(GoxApiRemoteConfig.getInstance().currentNodeMap!!)

    private fun dialog(): DialogNormal {
        // Idling lets the dialog fragment's pending transaction commit first. The cast throws if
        // no dialog with that tag is showing.
        idle()
        return main.supportFragmentManager.findFragmentByTag(DialogNormal.TAG) as DialogNormal
    }

    private fun DialogNormal.content() = requireView().findViewById<TextView>(R.id.tvContent)!!.text.toString()

    /** Picks a node as the node picker does, taps connect, grants the VPN consent; returns the page the connect leads to. */
    private fun connect(node: GoxApiNode = nodes().first()): ActivityController<ConnectResultActivity> {
        main.bindVpnNodeData(node)
        idle()
        main.findViewById<View>(R.id.connectionStatusView)!!.performClick()
        idle()
        // A consent request appears only while VPN permission is missing. Answering it OK, after
        // setPrepareResult(null), also makes later prepare calls report consent as already given.
        // When consent already exists, this step is skipped.
        shadowOf(main).nextStartedActivityForResult?.let { consent ->
            ShadowVpnService.setPrepareResult(null)
            shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)
        }
        val connecting = Robolectric.buildActivity(ConnectingActivity::class.java, nextStarted(ConnectingActivity::class.java)).setup()
        // Home must reach CONNECTED before the result page is expected.
        waitUntil { step(); homeState() == ConnectionStatusView.State.CONNECTED }
        val result = nextStarted(ConnectResultActivity::class.java)
        // The connecting page is torn down only after the result page has been started, matching
        // the order in which they hand over.
        connecting.pause().stop().destroy()
        return Robolectric.buildActivity(ConnectResultActivity::class.java, result).setup()
    }

    private fun ActivityController<ConnectResultActivity>.text(id: Int) = get().findViewById<TextView>(id)!!.text.toString()

    /**
     * Finishing and then driving the lifecycle down ends the page's collectors, so it stops
     * reacting to later events in the test.
     */
    private fun ActivityController<ConnectResultActivity>.close() {
        get().finish()
        pause().stop().destroy()
    }

    @Test
    fun connectShowsSuccessWithNodeDetailsAndDisconnectAsksFirst() {
        openHome()
        val node = nodes().first()
        val result = connect(node)
        assertEquals(ConnectionStatusView.State.CONNECTED, homeState())
        // The diagnostic run after connecting must have passed.
        assertTrue(GoxBoxVpnSdk.lastDiagnosticReport()!!.ok)
        assertEquals(app.getString(R.string.connect_suc), result.text(R.id.tvConnectResult))
        val proxy = GoxBoxVpnSdk.provideCurrentSelectedProxyNode()!!
        // The SDK's server, port and type are joined in the same shape as the page's three text
        // fields, so a single assertion covers all three.
        assertEquals("${proxy.server}:${proxy.port} ${proxy.type}", "${result.text(R.id.tvNodeHost)}:${result.text(R.id.tvNodePort)} ${result.text(R.id.tvNodeType)}")
        assertTrue(node.uri.contains("${proxy.server}:${proxy.port}"))
        result.close()

        // While connected, the same control asks for confirmation before disconnecting instead of
        // disconnecting at once.
        main.findViewById<View>(R.id.connectionStatusView)!!.performClick()
        val ask = dialog()
        assertEquals(app.getString(R.string.tips_exit), ask.content())
        ask.requireView().findViewById<View>(R.id.btnOk)!!.performClick()
        waitUntil { step(); homeState() == ConnectionStatusView.State.DISCONNECTED }
        assertEquals(GoxBoxVpnDisconnectReason.USER_REQUESTED, GoxBoxVpnSdk.runtimeState.value.disconnectReason)
    }

    @Test
    fun failingProbeShowsItsReasonAndRetryNodes() {
        openHome()
        // The socket binds a free port and closes it at once, so connections to that port are
        // refused. The expected failure reason below is the TCP one.
        System.setProperty("gox.redirect", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val result = connect()
        assertEquals(app.getString(R.string.connect_fail), result.text(R.id.tvConnectResult))
        assertEquals(app.getString(R.string.diagnose_fail_tcp), result.text(R.id.tvFailReason))
        val retry = result.get().findViewById<RecyclerView>(R.id.rvRetryNodes)!!
        // The retry list leaves out one node and caps at five, e.g. three nodes give two rows and
        // ten nodes give five.
        assertEquals(minOf(5, nodes().size - 1), retry.adapter!!.itemCount)
        result.close()
    }

    @Test
    fun withNoNodeTheDialogOpensThePicker() {
        openHome()
        // No node has been bound in this test, so the tap asks the user to pick one rather than
        // starting a connection.
        main.findViewById<View>(R.id.connectionStatusView)!!.performClick()
        val ask = dialog()
        assertEquals(app.getString(R.string.node_no_selected), ask.content())
        ask.requireView().findViewById<View>(R.id.btnOk)!!.performClick()
        nextStarted(LocationActivity::class.java)
    }

    @Test
    fun rewardExtendsTheSessionAndTheTimeLimitEndsIt() {
        openHome()
        connect().close()
        val before = GoxBoxVpnSdk.runtimeState.value.sessionRemainingMs
        // The next rewarded ad request is filled, so tapping add-time earns the reward.
        AdFill.fillNext(AdFill.Format.REWARDED)
        main.findViewById<View>(R.id.btnAddTime)!!.performClick()
        // There is no step here. The wait only needs the remaining time to exceed its value before
        // the tap by more than 500 000 ms.
        waitUntil { GoxBoxVpnSdk.runtimeState.value.sessionRemainingMs > before + 500_000 }
        val remaining = GoxBoxVpnSdk.runtimeState.value.sessionRemainingMs
        assertEquals(GoxBoxConfig.formatTime(remaining), main.findViewById<TextView>(R.id.tvTime)!!.text.toString())

        // Moving the clock 3 s past the remaining session time makes the session timer expire.
        idle(remaining + 3_000)
        waitUntil { step(); homeState() == ConnectionStatusView.State.DISCONNECTED }
        assertEquals(GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED, GoxBoxVpnSdk.runtimeState.value.disconnectReason)
        assertEquals(app.getString(com.elrinix.linkbox.R.string.tips_time_limit), dialog().content())
    }

    @Test
    fun trafficLimitEndsTheSession() {
        openHome()
        // Remote config turns the traffic-limit policy on: 10 KiB for the first session.
        val remote = GoxApiRemoteConfig.getInstance().currentConfig
        remote.trafficLimitEnabled = true
        remote.trafficFirstSessionLimitMb = 0.01
        // This counts thousands of bytes, so the starting total is 1 000 000 received bytes.
        var received = 1_000
        // The permission lets the app post its status notification, which the loop below inspects.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        ShadowTrafficStats.setTotalRxBytes(received * 1_000)
        // Sent bytes stay at zero, so only received bytes add to the usage.
        ShadowTrafficStats.setTotalTxBytes(0)
        try {
            connect().close()
            val speed = main.findViewById<TextView>(R.id.tvDownloadSpeed)!!
            var speedShown = false
            var notified = false
            waitUntil(20_000) {
                // Each poll adds 1 000 received bytes, giving a nonzero download rate and pushing
                // usage toward the limit until the session ends.
                ShadowTrafficStats.setTotalRxBytes(++received * 1_000)
                step()
                // Both flags latch once they are true, because the rate text and the notification
                // may change after the disconnect that ends the loop. A rate equal to the
                // formatted zero rate does not count.
                speedShown = speedShown || speed.text.toString().let { it.endsWith("/s") && it != "${Libbox.formatBytes(0)}/s" }
                notified = notified || shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                    .any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.contains("/s  00:") == true }
                homeState() == ConnectionStatusView.State.DISCONNECTED
            }
            assertTrue(speedShown)
            assertTrue(notified)
            assertEquals(GoxBoxVpnDisconnectReason.TRAFFIC_LIMIT_REACHED, GoxBoxVpnSdk.runtimeState.value.disconnectReason)
            assertEquals(app.getString(com.elrinix.linkbox.R.string.tips_traffic_limit), dialog().content())
        } finally {
            // The remote config object is shared by later tests, so the policy is switched off
            // even when an assertion fails.
            remote.trafficLimitEnabled = false
        }
    }
}
