package com.elrinix.linkapi.common

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.elrinix.linkapi.ads.HostActivity
import com.elrinix.linkapi.ads.StartActivity
import com.elrinix.linkapi.ads.adsOn
import com.elrinix.linkapi.ads.idle
import com.elrinix.linkapi.api.ApiTestApp
import com.elrinix.linkapi.api.GoxApiConfig
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.GoxApiSdk
import com.elrinix.linkapi.api.data.SceneType
import com.elrinix.linkapi.api.utils.GoxApiTaskScheduler
import com.calrifen.sslog.SSLogReporter
import com.calrifen.sslog.SSLogRuntime
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.yandex.mobile.ads.common.AdFill
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ApiTestApp::class)
class GoxApiVpnActivityHolderTest {

    @After
    fun tearDown() {
        AdFill.reset()
        GoxApiTaskScheduler.cancelAll()
        SSLogRuntime.reporter = null
    }

    /** Plays the system's part: the whole app goes to the background, then comes back. */
    private fun backgroundAndReturn() {
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        idle(500)
    }

    private fun loadOpenAd(activity: HostActivity) {
        AdFill.fillNext(AdFill.Format.APP_OPEN)
        GoxApiSdk.getInstance().loadSource(activity, SceneType.OPEN)
        idle()
        assertTrue(GoxApiSdk.getInstance().bReady(activity, SceneType.OPEN))
    }

    @Test
    fun rewardedAdAddsOneRewardOfTime() {
        adsOn()
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val before = GoxApiRemoteConfig.getInstance().provideUseTime()
        val results = mutableListOf<Boolean>()
        AdFill.fillNext(AdFill.Format.REWARDED)
        activity.core.showRewarded("BtnAddTime", true, object : GoxApiConfig.OnSSDisplayListener {
            override fun begin() {}
            override fun rewarded(amount: Int, type: String) = activity.core.addRewardUseTime()
            override fun finish(suc: Boolean) { results += suc }
        })
        idle()
        assertEquals(listOf(true), results)
        assertEquals(before + GoxApiRemoteConfig.getInstance().provideAddOneTimeMs(), GoxApiRemoteConfig.getInstance().provideUseTime())
    }

    @Test
    fun openAdShowsOnReturnToForeground() {
        adsOn()
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        loadOpenAd(activity)
        Firebase.analytics.events.clear()
        backgroundAndReturn()
        assertFalse(GoxApiSdk.getInstance().bReady(activity, SceneType.OPEN))
        // The ad was shown, not just dropped from the cache.
        assertTrue(Firebase.analytics.events.any { (name, params) -> name == "jk_ad_show_success" && params.getString("ad_format") == "app_open" })
    }

    @Test
    fun openAdNeverShowsOverTheSplash() {
        adsOn()
        val home = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        Robolectric.buildActivity(StartActivity::class.java).setup()
        loadOpenAd(home)
        backgroundAndReturn()
        assertTrue(GoxApiSdk.getInstance().bReady(home, SceneType.OPEN))
    }

    @Test
    fun homePressLogsTheScreenExitAsClose() {
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        Firebase.analytics.events.clear()
        // The user presses home: the only activity pauses and stops, and the system stops the
        // process 700 ms after the pause.
        host.pause()
        Handler(Looper.getMainLooper()).postDelayed({ process.handleLifecycleEvent(Lifecycle.Event.ON_STOP) }, 700)
        host.stop()
        idle(1_000)
        val exit = Firebase.analytics.events.last { (name, _) -> name == "jk_screen_exit" }
        assertEquals("close", exit.second.getString("exit_action"))
    }

    @Test
    fun lifecycleObserverReportsForegroundAndBackgroundWithScreens() {
        val events = CopyOnWriteArrayList<JSONObject>()
        SSLogRuntime.reporter = object : SSLogReporter {
            override suspend fun report(eventName: String, payloadJson: String) {
                events += JSONObject(payloadJson).put("name", eventName)
            }
        }
        Robolectric.buildActivity(HostActivity::class.java).setup()
        backgroundAndReturn()
        val deadline = System.currentTimeMillis() + 5_000
        while (events.count { it.getString("name").let { n -> n == "jk_app_background" || n == "jk_app_foreground" } } < 2 &&
            System.currentTimeMillis() < deadline) Thread.sleep(20)
        val bg = events.first { it.getString("name") == "jk_app_background" }
        val fg = events.last { it.getString("name") == "jk_app_foreground" }
        assertEquals("HostActivity", bg.getString("current_screen"))
        assertEquals("HostActivity", fg.getString("screen_name"))
    }
}
