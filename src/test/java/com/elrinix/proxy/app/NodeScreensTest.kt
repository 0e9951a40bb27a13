package com.elrinix.proxy.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.StandIns
import com.elrinix.linkapi.api.utils.GoxApiPrefs
import com.elrinix.linkapi.api.validatedWifi
import com.elrinix.linkapi.api.waitUntil
import com.elrinix.proxy.app.ui.ConnectingActivity
import com.elrinix.proxy.app.ui.LocationActivity
import com.elrinix.proxy.app.ui.MainActivity
import com.elrinix.proxy.app.viewmodel.NodeDelayStore
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowVpnService

/** Node picker (job 6) and connectivity test (job 7) from the home screen, on nodes at ports this test opens. */
@RunWith(RobolectricTestRunner::class)
// A sandbox of its own (instrumentedPackages is part of its key): screens other test classes leave
// open in a shared sandbox would otherwise take the node-change event first.
@Config(application = App::class, instrumentedPackages = ["com.elrinix.proxy.app.viewmodel"])
class NodeScreensTest {
    companion object {
        /** Points the app's outside addresses at the stand-in server before App is created. */
        @JvmStatic
        @BeforeClass
        fun redirect() {
            System.setProperty("gox.redirect", StandIns.backend.url)
        }
    }

    /**
     * Nothing ever accepts on this socket, but connections to it still complete through its
     * backlog of 50, so nodes on this port count as reachable.
     */
    private val open = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * The port is released immediately, so connections to it are refused while no other socket
     * takes it.
     */
    private val closedPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }

    @After
    fun tearDown() {
        // Ends the screens, so their subscriptions to node changes end with them.
        screens.forEach { it.pause().stop().destroy() }
        // Closing the open socket frees its port for later tests.
        open.close()
        // Leaves the bundled config and nodes for later tests.
        GoxApiPrefs.getInstance().pfSourceConfig = ""
        GoxApiPrefs.getInstance().pfSSNodeConfig = ""
        remoteConfig("{}")
        // With the properties cleared, later tests read their own sources rather than this test's
        // temp files.
        listOf("gox.remoteconfig", "gox.nodes").forEach { System.clearProperty(it) }
    }

    private fun node(id: Int, name: String, port: Int) = """{"id":$id,"name":"$name","type":"vless","host":"127.0.0.1",""" +
        """"port":$port,"uri":"vless://00000000-0000-4000-8000-00000000000$id@127.0.0.1:$port?encryption=none&security=none&type=tcp#$name"}"""

    /**
     * The temp file is deleted when the JVM exits. Its path is what the properties take.
     */
    private fun file(text: String) = File.createTempFile("gox", ".json").apply { deleteOnExit(); writeText(text) }.path

    /** Remote config answers [values] (its stand-in's parameters), applied as the app applies a fetch. */
    private fun remoteConfig(values: String) {
        System.setProperty("gox.remoteconfig", file(values))
        var reported = false
        // The callback sets reported, and the wait blocks until the fetch has been applied.
        GoxApiRemoteConfig.getInstance().start(RuntimeEnvironment.getApplication()) { reported = true }
        waitUntil { reported }
    }

    /** Remote config gives [nodes] and blocks [blocked]; the backend stand-in answers [api]; then home opens signed out. */
    private fun home(nodes: String, api: String, blocked: List<Int> = emptyList()): MainActivity {
        validatedWifi(RuntimeEnvironment.getApplication())
        System.setProperty("gox.nodes", file(api))
        val local = JsonParser.parseString(RuntimeEnvironment.getApplication().assets.open("goxlocal.json").reader().readText()).asJsonObject.apply {
            // Adding 2 to the current version keeps the merged config newer than the one the app
            // already holds.
            addProperty("version", GoxApiRemoteConfig.getInstance().currentConfig.version + 2)
            // defaultUrl gets a trailing slash before it is merged into the config.
            addProperty("defaultUrl", StandIns.backend.url + "/")
            // The blocked ids become a JSON array under block_server_ids.
            add("block_server_ids", Gson().toJsonTree(blocked))
        }
        // Parsing the nodes string first embeds it as JSON rather than as a quoted string.
        remoteConfig("""{"goxlocal":$local,"goxnodes":${JsonParser.parseString(nodes)}}""")
        GoxApiCoreApp.userInfo = null
        // The user is cleared both in memory and in prefs, so home must sign in again, and the
        // wait below holds until it has.
        GoxApiPrefs.getInstance().pfUserInfo = ""
        return screen(Robolectric.buildActivity(MainActivity::class.java)).also { waitUntil { GoxApiCoreApp.userInfo != null } }
    }

    private fun <T : android.app.Activity> screen(controller: ActivityController<T>): T =
        controller.also { screens += it }.setup().visible().get()

    /** Opens the picker as the home row does. */
    private fun picker(main: MainActivity): LocationActivity {
        main.findViewById<View>(R.id.rowSelectServer)!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(LocationActivity::class.java.name, intent.component?.className)
        // The picker is built from the intent the home row started, so it sees the same extras.
        return screen(Robolectric.buildActivity(LocationActivity::class.java, intent))
    }

    /** The rows of the picker's page [index] (0: remote-config/asset nodes, 1: API nodes). */
    private fun page(picker: LocationActivity, index: Int): RecyclerView {
        val pages = picker.findViewById<ViewPager2>(R.id.pager)!!.getChildAt(0) as RecyclerView
        // ViewPager2 holds its pages in an inner RecyclerView at child 0. The page at index must
        // already be bound, and each page is itself a RecyclerView of rows.
        return pages.findViewHolderForAdapterPosition(index)!!.itemView as RecyclerView
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { view.isShown && it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only rows currently laid out are searched. first throws if no row holds the text.
     */
    private fun row(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }

    @Test
    fun pickerShowsBothTabsAndTheChosenApiNodeReconnectsHome() {
        val api = """{"JP":[${node(7, "JP-01", open.localPort)}]}"""
        val main = home("""{"US":[${node(1, "US-01", open.localPort)}],"DE":[${node(3, "DE-01", closedPort)}]}""", api)
        val location = picker(main)
        // The API page fills in once the backend's answer arrives.
        waitUntil { "JP-01" in texts(page(location, 1)) }
        val rows = listOf("Auto (fastest server)", "Germany", "DE-01", "United States", "US-01")
        // Filtering to the known labels checks their order only: auto row first, then each country
        // followed by its nodes.
        assertEquals(rows, texts(page(location, 0)).filter { it in rows })
        // A node row shows its name after the flag, whichever of its end views are gone.
        val nodeRow = row(page(location, 0), "DE-01")
        val nodeText = nodeRow.findViewById<View>(R.id.layoutNodeText)!!
        assertTrue(nodeRow.findViewById<View>(R.id.tvNodeName)!!.width > 0)
        // The text block must start at or after the flag's right edge.
        assertTrue(nodeText.left >= nodeRow.findViewById<View>(R.id.ivFlag)!!.right)

        // Pull to refresh asks the backend again.
        System.setProperty("gox.nodes", file("""{"JP":[${node(7, "JP-01", open.localPort)}, ${node(8, "JP-02", open.localPort)}]}"""))
        val refresh = location.findViewById<SwipeRefreshLayout>(R.id.sr_server)!!
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh is done once JP-02 is listed and the spinner has stopped.
        waitUntil { "JP-02" in texts(page(location, 1)) && !refresh.isRefreshing }

        ShadowVpnService.setPrepareResult(null) // the VPN consent was given before
        row(page(location, 1), "JP-02").performClick()
        // Picking an API node closes the picker, saves tab 1 and marks the location as chosen.
        assertTrue(location.isFinishing)
        assertEquals(1, GoxApiPrefs.getInstance().pfLocationTab)
        assertTrue(App.bLocationSelected)
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(ConnectingActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // The label shown is "Japan-02", not the node name JP-02.
        assertEquals("Japan-02", main.findViewById<TextView>(R.id.tvCurrentNode)!!.text.toString())
        // The saved tab opens again.
        assertEquals(1, picker(main).findViewById<ViewPager2>(R.id.pager)!!.currentItem)
    }

    @Test
    fun pickerHidesBlockedNodeAndShowsEmptyApiList() {
        // US-02 is both blocked and on the closed port. The backend answers with no nodes.
        val main = home("""{"US":[${node(1, "US-01", open.localPort)}, ${node(2, "US-02", closedPort)}]}""", "{}", blocked = listOf(2))
        val location = picker(main)
        val refresh = location.findViewById<SwipeRefreshLayout>(R.id.sr_server)!!
        waitUntil { "US-01" in texts(page(location, 0)) && !refresh.isRefreshing }
        assertFalse("US-02" in texts(page(location, 0)))
        // The empty API page shows only its message.
        assertEquals(listOf("No servers available. Pull down to refresh."), texts(page(location, 1)))
        // The auto row picks among the unblocked nodes only.
        row(page(location, 0), "Auto (fastest server)").performClick()
        assertEquals("US-01", main.viewModelUser.currentVpnNode?.name)
        // Unlike a node row, the auto row leaves bLocationSelected false.
        assertFalse(App.bLocationSelected)
    }

    @Test
    fun connectivityTestShowsDelaysAndPicksFastestReachableNode() {
        val nodes = """{"US":[${node(1, "US-01", closedPort)}, ${node(2, "US-02", open.localPort)}],"DE":[${node(3, "DE-01", closedPort)}]}"""
        // The same JSON feeds both the remote config and the backend. DE-01 is blocked, so only
        // the two US nodes are tested.
        val main = home(nodes, nodes, blocked = listOf(3))
        // This waits for the first test run after home opens to finish.
        waitUntil { main.viewModelProxy.displayList.value.map { it.name } == listOf("US-01", "US-02") && !main.viewModelProxy.isTesting.value }
        // Unmeasured marks: the click measures both again (its run may even end within the click).
        main.viewModelProxy.displayList.value.forEach { NodeDelayStore.put(it, -1L) }
        main.findViewById<View>(R.id.rowConnectivityTest)!!.performClick()
        // The click's run counts as finished once testing is off and no node is still marked -1.
        waitUntil { !main.viewModelProxy.isTesting.value && main.viewModelProxy.displayList.value.none { NodeDelayStore.get(it) == -1L } }
        val delays = main.viewModelProxy.displayList.value.associate { it.name to NodeDelayStore.get(it) }
        assertEquals(setOf("US-01", "US-02"), delays.keys)
        // The node on the closed port is expected at exactly 6000 ms, above the range the
        // reachable node must fall in.
        assertEquals(6000L, delays["US-01"])
        assertTrue(delays["US-02"]!! in 1L..5999L)
        // The fastest reachable node becomes the current node, and its delay is shown as, e.g.,
        // "12 ms".
        assertEquals("US-02", main.viewModelUser.currentVpnNode?.name)
        assertEquals("${delays["US-02"]} ms", main.findViewById<TextView>(R.id.tvCurrentDelay)!!.text.toString())
    }
}
