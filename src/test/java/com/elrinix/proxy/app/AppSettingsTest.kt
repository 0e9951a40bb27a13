package com.elrinix.proxy.app

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.elrinix.linkapi.api.GoxApiLanguage
import com.elrinix.linkapi.api.utils.GoxApiPrefs
import com.elrinix.linkapi.api.StandIns
import com.elrinix.linkapi.api.waitUntil
import com.elrinix.linkbox.core.database.GoxBoxSettings
import com.elrinix.linkbox.core.services.GoxBoxService
import com.elrinix.proxy.app.databinding.LayoutSettingsBinding
import com.elrinix.proxy.app.ui.AboutActivity
import com.elrinix.proxy.app.ui.FragmentIndex
import com.elrinix.proxy.app.ui.FragmentNode
import com.elrinix.proxy.app.ui.FragmentSet
import com.elrinix.proxy.app.ui.LanguageActivity
import com.elrinix.proxy.app.ui.MainActivity
import com.elrinix.proxy.app.ui.PerAppActivity
import com.elrinix.proxy.app.ui.WebActivity
import com.elrinix.proxy.app.ui.view.ConnectionStatusView
import com.elrinix.proxy.app.ui.view.ConnectionStatusView.State
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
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
import org.robolectric.shadows.ShadowVpnService

/** Jobs 9-12 and 17: the home screen's settings rows, the daily reminder and the fragments. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, shadows = [AppSettingsTest.TunBuilder::class])
class AppSettingsTest {
    /** The device side of the TUN; records the apps the service's builder lets bypass the VPN. */
    @Implements(VpnService.Builder::class)
    class TunBuilder {
        @RealObject lateinit var builder: VpnService.Builder
        @Implementation fun addAddress(address: String, prefixLength: Int) = builder
        @Implementation fun addRoute(address: String, prefixLength: Int) = builder
        @Implementation fun addDnsServer(address: String) = builder
        @Implementation fun addDisallowedApplication(name: String) = builder.also { disallowed += name }
        @Implementation fun establish(): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

        companion object {
            val disallowed = mutableListOf<String>()
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun redirect() {
            System.setProperty("gox.redirect", StandIns.backend.url)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    /** Opens home and taps one settings row; returns what the row starts. */
    private fun tap(row: LayoutSettingsBinding.() -> View): Intent {
        if (!::main.isInitialized) main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.drawerLayout.openDrawer(GravityCompat.START)
        main.binding.layoutSettings.row().performClick()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun languageRowStoresPersianAndTurnsTheAppRightToLeft() {
        val screen = Robolectric.buildActivity(LanguageActivity::class.java, tap { viewLanguage }).setup().get()
        screen.requireViewById<View>(R.id.viewPersian).performClick()
        assertEquals("fa", GoxApiLanguage.selectedTag(app))
        assertEquals("fa", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals("fa", app.resources.configuration.locales[0].language)
        assertEquals(View.LAYOUT_DIRECTION_RTL, app.resources.configuration.layoutDirection)
        val again = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, again.requireViewById<View>(R.id.ivPersian).visibility)
        assertEquals(View.GONE, again.requireViewById<View>(R.id.ivEnglish).visibility)
        assertEquals(View.LAYOUT_DIRECTION_RTL, again.resources.configuration.layoutDirection)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("آزمایش اتصال", home.get().requireViewById<TextView>(R.id.tvConnectivityTest).text.toString())
        home.pause().stop().destroy()
        GoxApiLanguage.select(app, "en")
    }

    @Test
    fun perAppRowChosenAppBypassesTheVpn() {
        val chat = ComponentName("org.example.chat", "org.example.chat.Main")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = chat.packageName
            applicationInfo = ApplicationInfo().apply { packageName = chat.packageName }
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(chat)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            chat, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        val screen = Robolectric.buildActivity(PerAppActivity::class.java, tap { viewPerApp }).setup().get()
        val list = screen.requireViewById<RecyclerView>(R.id.rvApps)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(setOf(chat.packageName), GoxBoxSettings.perAppProxyList)
        assertTrue(GoxBoxSettings.perAppProxyEnabled)

        TunBuilder.disallowed.clear()
        ShadowVpnService.setPrepareResult(null) // the user has granted the VPN consent
        Robolectric.buildService(GoxBoxService::class.java).create().get().establishHevTun().close()
        assertEquals(listOf(chat.packageName), TunBuilder.disallowed)
    }

    @Test
    fun aboutPrivacyTermsAndShareRows() {
        val about = Robolectric.buildActivity(AboutActivity::class.java, tap { viewAbout }).setup().get()
        assertEquals("V1.0.0", about.requireViewById<TextView>(R.id.tvVersion).text.toString())
        for ((row, page) in listOf(R.id.viewPolicy to "privacy.html", R.id.viewTerms to "terms.html")) {
            val web = Robolectric.buildActivity(WebActivity::class.java, tap { root.requireViewById<View>(row) }).setup().get()
            assertEquals(main.getString(if (row == R.id.viewPolicy) R.string.set_privacy else R.string.set_terms), web.toolbar.title.toString())
            assertEquals("file:///android_asset/$page", shadowOf(web.requireViewById<WebView>(R.id.webView)).lastLoadedUrl)
            assertTrue(app.assets.open(page).use { it.readBytes() }.isNotEmpty())
        }
        val chooser = tap { viewShare }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=" + app.packageName))
    }

    @Test
    fun dailyReminderIsScheduledAfterTheAdPlatformAndOpensHome() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // a node chosen in an earlier session: home starts the VPN core and the ad platform for it
        val nodes = JsonParser.parseString(app.assets.open("goxnodes.json").reader().readText()).asJsonObject
        GoxApiPrefs.getInstance().prefNode = nodes.entrySet().first().value.asJsonArray[0].toString()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil {
            runCatching { WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_reminder_work").get() }
                .getOrNull()?.isNotEmpty() == true
        }
        // the worker WorkManager holds, run once (work-testing is not on the class path)
        val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_reminder_work").get().single()
        val wm = WorkManagerImpl.getInstance(app)
        val params = WorkerParameters(
            info.id, Data.EMPTY, info.tags, WorkerParameters.RuntimeExtras(), 0, 0, wm.configuration.executor,
            wm.workTaskExecutor, wm.configuration.workerFactory, { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
        )
        val worker = wm.configuration.workerFactory.createWorkerWithDefaultFallback(app, info.tags.single(), params)
        assertEquals(ListenableWorker.Result.success(), runBlocking { (worker as CoroutineWorker).doWork() })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val opens = shadowOf(notifications.allNotifications[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
    }

    @Test
    fun fragmentsInflateAndIndexCyclesTheStatusView() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).also {
            it.get().setTheme(R.style.Theme_ElriNix)
        }.setup().get()
        val index = FragmentIndex()
        for (fragment in listOf(index, FragmentNode(), FragmentSet())) {
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
            assertTrue(fragment.requireView().isAttachedToWindow)
        }
        val status = index.requireView().requireViewById<ConnectionStatusView>(R.id.connectionStatusView)
        val label = index.requireView().requireViewById<TextView>(R.id.tvConnectionState)
        val seen = (1..3).map { status.performClick(); status.state to label.text.toString() }
        assertEquals(
            listOf(
                State.CONNECTING to app.getString(R.string.connection_state_connecting),
                State.CONNECTED to app.getString(R.string.connection_state_connected),
                State.DISCONNECTED to app.getString(R.string.connection_state_disconnected),
            ),
            seen,
        )
    }
}
