/*
 * Launches the app from StartActivity against a local GoxBackendServer and checks three things: it
 * reaches home exactly once, it signs in, and the picker lists the API nodes. Every screen reached
 * passes through show, which walks the visible views for text and draws the decor view into a PNG.
 * Real pixels are available because of GraphicsMode NATIVE. Before each test, online clears the
 * in-memory user and marks WiFi as validated. launch then idles the start screen until it finishes
 * and requires that it started MainActivity and nothing else.
 */
package com.elrinix.proxy.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.utils.GoxApiPrefs
import com.elrinix.linkapi.api.validatedWifi
import com.elrinix.linkapi.api.waitUntil
import com.elrinix.proxy.app.ui.LocationActivity
import com.elrinix.proxy.app.ui.MainActivity
import com.elrinix.proxy.app.ui.PageBar
import com.elrinix.proxy.app.ui.StartActivity
import com.elrinix.proxy.app.ui.view.ConnectionStatusView
import com.elrinix.stubs.GoxBackendServer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app from its launcher against the stand-in servers; prints each screen reached, PNGs in target/screens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoxStartTest {
    companion object {
        /** The backend at goxlocal's defaultUrl; gox.redirect sends the IP lookups and the backup URL there too. */
        val backend = GoxBackendServer(18080)

        @JvmStatic
        @BeforeClass
        fun servers() {
            // start returns the running server, and its url is set before any test creates App,
            // which reads the property.
            System.setProperty("gox.redirect", backend.start().url)
        }
    }

    /** Each test starts as a new process on a device that is online: no user in memory yet. */
    @Before
    fun online() {
        // Clearing the user keeps a user signed in by an earlier test from carrying over in
        // memory.
        GoxApiCoreApp.userInfo = null
        validatedWifi(RuntimeEnvironment.getApplication())
    }

    /** The texts and states the shown views under root show, in order. */
    private fun texts(root: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            // isShown is false when the view or any ancestor is hidden, so a whole hidden subtree
            // is skipped.
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            // Progress bars and the status view have no text, so they are recorded as labelled
            // values instead, e.g. "progress 40" or "state DISCONNECTED".
            if (view is ProgressBar) texts.add("progress ${view.progress}")
            if (view is ConnectionStatusView) texts.add("state ${view.state}")
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return texts
    }

    /** Prints the screen's title and what it shows, and writes it to target/screens/<screen>.png. */
    private fun show(activity: Activity) {
        val root = activity.window.decorView
        val name = activity.javaClass.simpleName
        // A nonblank PageBar toolbar title is preferred, otherwise the activity's own title is
        // used.
        val title = (activity as? PageBar)?.toolbar?.title?.takeIf { it.isNotBlank() } ?: activity.title
        println("$name: title \"$title\", shows ${texts(root)}")
        // The bitmap matches the laid-out decor view, so setup must already have measured it,
        // because createBitmap rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** StartActivity as the launcher opens it, then the one screen it starts. */
    private fun launch(): MainActivity {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        show(start)
        // Each poll advances the clock by 100 ms until the start screen finishes itself.
        waitUntil { idle(); start.isFinishing }
        val next = shadowOf(start).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // A second empty poll shows that the start screen launched only one activity.
        assertEquals(null, shadowOf(start).nextStartedActivity)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    @Test
    fun launcherOpensHomeOnce() {
        val main = launch()
        show(main)
        val status = main.findViewById<ConnectionStatusView>(R.id.connectionStatusView)!!
        assertEquals(ConnectionStatusView.State.DISCONNECTED, status.state)
    }

    @Test
    fun homeSignsInAndShowsNodesInPicker() {
        val main = launch()
        // This waits until sign-in has been persisted and the API node list has arrived.
        waitUntil { idle(); GoxApiPrefs.getInstance().pfUserInfo.isNotEmpty() && main.viewModelUser.currentApiNodeList().isNotEmpty() }
        val token = GoxApiCoreApp.userInfo!!.token
        // The token must be both stored in prefs and known to the backend's token map.
        assertTrue(GoxApiPrefs.getInstance().pfUserInfo.contains(token) && backend.tokens.containsKey(token))
        val apiUris = main.viewModelUser.currentApiNodeList().map { it.uri }.toSet()
        // Order is ignored, and only the set of uris must match the API nodes.
        waitUntil { idle(); main.viewModelProxy.displayList.value.map { it.uri }.toSet() == apiUris }
        show(main)

        main.findViewById<View>(R.id.rowSelectServer)!!.performClick()
        val picker = Robolectric.buildActivity(LocationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        picker.findViewById<View>(R.id.tabNodes2)!!.performClick()
        // The long idle lets the pager switch to the second tab and bind its page.
        idle(1000)
        val pages = picker.findViewById<ViewPager2>(R.id.pager)!!.getChildAt(0) as RecyclerView
        // Adapter position 1 is the API node page, and its view holder must be bound or the !!
        // throws.
        val apiPage = texts(pages.findViewHolderForAdapterPosition(1)!!.itemView)
        show(picker)
        // The page's texts become the failure message, so a mismatch shows what the page listed.
        assertTrue(apiPage.toString(), apiPage.containsAll(main.viewModelUser.currentApiNodeList().map { it.name }))
    }
}
