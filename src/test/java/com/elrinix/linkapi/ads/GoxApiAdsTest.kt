/*
 * Robolectric tests of the ad layer under ApiTestApp. They cover the start-up callbacks, a load
 * with no fill, a filled interstitial shown until dismissed, and an expired cached interstitial.
 * Both listeners append to one events list, so each test asserts the exact order of callbacks
 * after idle has run the posted work. tearDown resets AdFill, consent and all scheduled tasks, so
 * one test's fill or pending retries cannot reach the next.
 */
package com.elrinix.linkapi.ads

import com.elrinix.linkapi.ads.yandex.GoxApiYandexInterstitial
import com.elrinix.linkapi.api.ApiTestApp
import com.elrinix.linkapi.api.GoxApiConfig
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiSdk
import com.elrinix.linkapi.api.data.SceneType
import com.elrinix.linkapi.api.utils.GoxApiTaskScheduler
import com.google.android.ump.UserMessagingPlatform
import com.yandex.mobile.ads.common.AdFill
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
class GoxApiAdsTest {
    /**
     * Shared by the load and display listeners, so a "fail" from either looks the same. The tests
     * tell them apart by the entries around it.
     */
    private val events = mutableListOf<String>()
    private val loadListener = object : GoxApiConfig.OnGpLoadListener {
        override fun load() { events += "load" }
        override fun fail() { events += "fail" }
    }
    private val displayListener = object : GoxApiConfig.OnGpDisplayListener {
        override fun show() { events += "show" }
        override fun fail() { events += "fail" }
        override fun dismiss() { events += "dismiss" }
    }

    @After
    fun tearDown() {
        AdFill.reset()
        UserMessagingPlatform.requireConsent(false)
        GoxApiTaskScheduler.cancelAll()
    }

    @Test
    fun startReportsReadyAndFinishOnceConfigAndConsentAnswer() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        GoxApiSdk.getInstance().start(activity, object : GoxApiConfig.OnSSInitListener {
            override fun ready() { events += "ready" }
            override fun finish() { events += "finish" }
        })
        // One simulated second of main-looper time, within which both answers are expected to be
        // handled.
        idle(1000)
        // Consent is already given here, so both answers arrive; finish still comes once.
        assertEquals(events.toString(), 1, events.count { it == "finish" })
        assertTrue(events.toString(), "ready" in events)
    }

    @Test
    fun loadWithoutFillFailsAndSchedulesRetries() {
        adsOn()
        GoxApiYandexInterstitial.instance.countTryLoadNow = 0
        GoxApiSdk.getInstance().loadSource(GoxApiCoreApp.instance, SceneType.INTERS, loadListener)
        idle()
        assertEquals(listOf("fail"), events)
        // With no fill queued through AdFill, the load reports fail. A task named
        // GoxApiConfig_yx_inters is expected to stay scheduled afterwards, and tearDown's
        // cancelAll removes it.
        assertTrue(GoxApiTaskScheduler.isRunning("GoxApiConfig_yx_inters"))
    }

    @Test
    fun filledInterstitialShowsAndDismisses() {
        adsOn()
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        AdFill.fillNext(AdFill.Format.INTERSTITIAL)
        // fillNext has queued one filled interstitial, so within a single idle this load succeeds
        // and the show runs through to dismiss.
        GoxApiSdk.getInstance().loadAndShow(activity, SceneType.INTERS, displayListener)
        idle()
        assertEquals(listOf("show", "dismiss"), events)
        // After dismissal the interstitial is no longer reported ready, so showing again needs a
        // new load.
        assertFalse(GoxApiSdk.getInstance().bReady(activity, SceneType.INTERS))
    }

    @Test
    fun expiredCachedAdIsNotShown() {
        adsOn()
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        AdFill.fillNext(AdFill.Format.INTERSTITIAL)
        GoxApiSdk.getInstance().loadSource(activity, SceneType.INTERS, loadListener)
        idle()
        assertTrue(GoxApiSdk.getInstance().bReady(activity, SceneType.INTERS))
        // Loaded just over an hour ago: past the interstitial's cache lifetime.
        GoxApiYandexInterstitial.instance.loadTime -= 3_600_001L
        GoxApiSdk.getInstance().loadAndShow(activity, SceneType.INTERS, displayListener)
        idle()
        // The load comes from loadSource and the fail from loadAndShow. The expired ad is not
        // shown, and no new fill is queued, so no replacement shows either.
        assertEquals(listOf("load", "fail"), events)
    }
}
