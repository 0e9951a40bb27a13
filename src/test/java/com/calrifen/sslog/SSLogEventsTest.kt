/*
 * Robolectric tests that call the logging API and read the results back from Firebase.analytics,
 * which here exposes logged events as name and Bundle pairs. setUp empties that list and gives the
 * runtime an application context. tearDown removes any reporter and ends any VPN session, so no
 * test inherits another's state. The tests check four things: common fields on every event, one
 * request id and ad instance id carried from load to impression, VPN session ids present only
 * while a session is open, and a reporter receiving the same event as JSON.
 */
package com.calrifen.sslog

import android.app.Activity
import android.os.Bundle
import com.calrifen.sslog.model.ad.MissReason
import com.calrifen.sslog.model.vpn.VpnType
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SSLogEventsTest {
    /**
     * Events keep their logging order. Because setUp cleared the list, calling single() on this
     * result also asserts the event was logged exactly once in the test.
     */
    private fun events(name: String): List<Bundle> =
        Firebase.analytics.events.filter { it.first == name }.map { it.second }

    @Before
    fun setUp() {
        Firebase.analytics.events.clear()
        SSLogRuntime.applicationContext = RuntimeEnvironment.getApplication()
    }

    @After
    fun tearDown() {
        SSLogRuntime.reporter = null
        SSLogApi.vpn.clearSession()
    }

    @Test
    fun basicEventsReachAnalyticsWithCommonFields() {
        SSLogApi.bindUserId("user-1")
        SSLogApi.basic.trackAppForeground(screenName = "home")

        val foreground = events("jk_app_foreground").single()
        assertEquals("home", foreground.getString("screen_name"))
        assertEquals("user-1", foreground.getString("my_user_id"))
        // The schema version is compared as a literal, so raising it in the logging code means
        // changing this line as well.
        assertEquals("1.8.0", foreground.getString("schema_version"))
        assertEquals("foreground", foreground.getString("app_state"))
        assertNotNull(foreground.getString("event_id"))
        assertNotNull(foreground.getString("session_id"))
        // Every foreground also logs the app-open ad as blocked until the user connects.
        val gate = events("jk_ad_eligibility_check").single()
        assertEquals("0", gate.getString("eligible"))
        assertEquals("vpn_connect_not_clicked", gate.getString("blocked_reason"))
        assertEquals("app_open", gate.getString("ad_format"))
    }

    @Test
    fun adFunnelCarriesOneRequestId() {
        // A created and resumed Activity is needed because trackShowAttempt takes the activity on
        // which the ad is shown.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SSLogApi.ad.markNextLoadAsOnDemand("INTERS")
        // The preceding markNextLoadAsOnDemand call makes this request expected with request_type
        // on_demand. The returned id is the one the later load and show events must carry.
        val requestId = SSLogApi.ad.trackRequest("INTERS", "unit-1", 0, null)
        SSLogApi.ad.trackLoadSuccess("INTERS", null, "yandex", "yandex", 3_600_000L)
        SSLogApi.ad.trackCacheTake("INTERS")
        SSLogApi.ad.markNextLoadAsCacheRefill("INTERS")
        SSLogApi.ad.trackShowAttempt("INTERS", activity)
        // The refill starts while the ad is on screen; show events keep the shown ad's ids.
        val refillId = SSLogApi.ad.trackRequest("INTERS", "unit-1", 0, null)
        SSLogApi.ad.trackShowSuccess("INTERS")
        SSLogApi.ad.trackImpression("INTERS")

        val requests = events("jk_ad_request")
        // Exactly two requests, in order and with distinct ids. The refill got its own id, while
        // the loop below requires the show and impression events to keep the first id.
        assertEquals(listOf(requestId, refillId), requests.map { it.getString("request_id") })
        assertEquals(listOf("on_demand", "cache_refill"), requests.map { it.getString("request_type") })
        assertNotEquals(requestId, refillId)
        val instanceId = events("jk_ad_load_success").single().getString("ad_instance_id")
        assertNotNull(instanceId)
        for (name in listOf("jk_ad_load_success", "jk_ad_show_attempt", "jk_ad_show_success", "jk_ad_impression")) {
            val event = events(name).single()
            // The event name is the assertion message, so a failure shows which event's ids
            // diverged.
            assertEquals(name, requestId, event.getString("request_id"))
            assertEquals(name, instanceId, event.getString("ad_instance_id"))
        }
    }

    @Test
    fun vpnSessionIdsOnAdEventsUntilClearSession() {
        SSLogApi.vpn.startSession("vs-1", "conn-1", VpnType.CONNECT, "node-1", "de")
        SSLogApi.ad.trackRequest("NATIVE", "unit-n", 0, null)
        val request = events("jk_ad_request").single()
        // Only vs-1 and conn-1 from startSession are read back; the other arguments are not
        // checked here.
        assertEquals("vs-1", request.getString("vpn_session_id"))
        assertEquals("conn-1", request.getString("connection_id"))

        SSLogApi.vpn.clearSession()
        SSLogApi.ad.trackCacheMiss("NATIVE", MissReason.EMPTY)
        val miss = events("jk_ad_cache_miss").single()
        // Bundle.getString returns null both for a missing key and for a null value, so either way
        // counts as the ids being gone after clearSession.
        assertNull(miss.getString("vpn_session_id"))
        assertNull(miss.getString("connection_id"))
    }

    @Test
    fun reporterReceivesEventJson() {
        // The report can arrive after trackAppStartComplete returns, so the test waits on a
        // blocking queue rather than reading a plain list right away.
        val reports = LinkedBlockingQueue<Pair<String, String>>()
        SSLogRuntime.reporter = object : SSLogReporter {
            override suspend fun report(eventName: String, payloadJson: String) {
                reports.put(eventName to payloadJson)
            }
        }
        SSLogApi.basic.trackAppStartComplete("cold", 120L, null, "success", null)

        // poll returns null if no report arrives within 10 seconds, and the !! then fails the test
        // with NullPointerException.
        val (name, json) = reports.poll(10, TimeUnit.SECONDS)!!
        assertEquals("jk_app_start_complete", name)
        val payload = JsonParser.parseString(json).asJsonObject
        assertEquals("cold", payload["start_type"].asString)
        // The duration passed as 120L is expected as the JSON string "120". The event_id must
        // equal the one logged to analytics, which shows both outputs come from the same event.
        assertEquals("120", payload["startup_duration_ms"].asString)
        assertEquals(events(name).single().getString("event_id"), payload["event_id"].asString)
    }
}
