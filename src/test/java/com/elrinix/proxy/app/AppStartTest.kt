package com.elrinix.proxy.app

import android.os.Looper
import com.elrinix.linkapi.api.StandIns
import com.elrinix.linkapi.api.waitUntil
import com.elrinix.proxy.app.ui.MainActivity
import com.elrinix.proxy.app.ui.StartActivity
import com.elrinix.proxy.app.ui.view.ConnectionStatusView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class AppStartTest {
    companion object {
        /** Points the app's outside addresses at the stand-in server before App is created. */
        @JvmStatic
        @BeforeClass
        fun redirect() {
            System.setProperty("gox.redirect", StandIns.backend.url)
        }
    }

    @Test
    fun launcherOpensHomeOnce() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            start.isFinishing
        }
        val next = shadowOf(start).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(null, shadowOf(start).nextStartedActivity)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        val status = main.get().findViewById<ConnectionStatusView>(R.id.connectionStatusView)!!
        assertEquals(ConnectionStatusView.State.DISCONNECTED, status.state)
        main.pause().stop().destroy() // its node-change subscription must not outlive the test
    }
}
