package mg.falcon.and

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import eventsserver.EventsServer
import java.net.ServerSocket
import mg.falcon.and.applovin.ApplovinSubscriber
import mg.falcon.and.event.FalconEventBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FalconTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A var, because the offline test replaces it with a server on a fixed port.
     */
    private var server = EventsServer()
    private val prefs = app.getSharedPreferences("falcon_cache", Context.MODE_PRIVATE)

    @After
    fun stopServer() = server.shutdown()

    private fun track(falcon: Falcon, name: String, count: Int) =
        repeat(count) { falcon.trackEvent(FalconEventBuilder(name).build()) }

    /**
     * Eight keys on the max_revenue_events topic, which the stub communicator hands to that
     * topic's subscribers.
     */
    private fun revenueMessage(maxAdUnitId: String, revenue: Double) = AppLovinCommunicatorMessage(Bundle().apply {
        putString("ad_format", "BANNER")
        putString("country_code", "MG")
        putString("max_ad_unit_id", maxAdUnitId)
        putString("id", "imp-9")
        putString("network_name", "net")
        putDouble("revenue", revenue)
        putString("third_party_ad_placement_id", "place-3")
        putString("user_segment", "whales")
    }, "max_revenue_events")

    @Test
    fun startStampsEventsAndTracksFirstOpenOnlyOnce() {
        startFalcon(app, server.url)
        // two events: the 10 s timer sends them
        waitFor { server.events("session_start").isNotEmpty() }
        val firstOpen = server.events("first_open").single().event
        assertEquals(prefs.getString("falcon_id", null), firstOpen["falcon_id"].asString)
        assertEquals(prefs.getLong("install_time", 0), firstOpen["install_time"].asLong)
        assertEquals(app.packageName, firstOpen["app_id"].asString)
        assertEquals("1.0", firstOpen["app_version"].asString)
        assertEquals("a0.4.3", firstOpen["sdk_version"].asString)
        // The first start has nothing cached yet, so the count is 0.
        assertEquals(0L, server.events("session_start").single().param("cached_batch_count"))

        // A second start sends another session_start, but first_open stays at one.
        track(startFalcon(app, server.url), "again", 4)
        waitFor { server.events("session_start").size == 2 }
        assertEquals(1, server.events("first_open").size)
    }

    @Test
    fun fiveEventsAreSentAtOnceGzippedWithTheAppKey() {
        val falcon = startFalcon(app, server.url, "key-3")
        // first_open and session_start plus three warm events make five, so everything sent at
        // start is in before the taps.
        track(falcon, "warm", 3)
        waitFor { server.received.size == 5 }
        (1L..5L).forEach { falcon.trackEvent(FalconEventBuilder("tap").addEventParam("n", it).build()) }
        waitFor(5000) { server.events("tap").size == 5 }
        val taps = server.events("tap")
        assertEquals((1L..5L).toList(), taps.map { it.param("n") })
        // All five taps arrive in order in a single batch, posted to track-batch with the key and
        // noCache=true.
        assertEquals(1, taps.map { it.event["batch_id"].asLong }.toSet().size)
        taps.forEach {
            assertEquals("/events/track-batch", it.path)
            assertEquals("key-3", it.appKey)
            assertEquals("true", it.noCache)
        }
    }

    @Test
    fun userParamsAreCarriedOnEveryEventAndKeptAcrossStarts() {
        val falcon = startFalcon(app, server.url)
        falcon.addUserParam("level", 3L)
        falcon.addUserParam("name", "ada")
        // Setting "level" again replaces 3 with 4 and keeps its place in the order.
        falcon.addUserParam("level", 4L)
        falcon.addUserParam("ab_color", "red")
        falcon.addUserParam("ab_size", 2.5)
        // The prefix removal takes out ab_color and ab_size. With false, "nam" does not remove
        // "name".
        falcon.removeUserParam("ab_", true)
        falcon.removeUserParam("nam", false)
        falcon.addUserParam("score", 1.5)
        track(falcon, "play", 3)
        // This second start adds no params, yet its events carry the same three.
        track(startFalcon(app, server.url), "replay", 4)
        waitFor { server.events("play").size == 3 && server.events("replay").size == 4 }
        (server.events("play") + server.events("replay")).forEach { received ->
            assertEquals(listOf("level", "name", "score"), received.event["user_params"].asJsonArray.map { it.asJsonObject["key"].asString })
            assertEquals(listOf(4L, "ada", 1.5), listOf("level", "name", "score").map { received.userParam(it) })
        }
    }

    @Test
    fun adRevenueBecomesAnEventWithItsEightParams() {
        val falcon = startFalcon(app, server.url)
        // Published before tracking; the revenue event reaches the server along with the after_ad
        // events.
        AppLovinCommunicator.getInstance(app).publish(revenueMessage("unit-1", 0.25))
        track(falcon, "after_ad", 2)
        waitFor { server.events("after_ad").size == 2 }
        val revenue = server.events("app_lovin_revenue").single()
        mapOf("ad_format" to "BANNER", "country_code" to "MG", "max_ad_unit_id" to "unit-1", "id" to "imp-9",
            "network_name" to "net", "revenue" to 0.25, "third_party_ad_placement_id" to "place-3", "user_segment" to "whales")
            .forEach { (key, value) -> assertEquals(key, value, revenue.param(key)) }
    }

    @Test
    fun appTrackerMissesRevenueOfMinusOneAndEverythingAfterUnsubscribe() {
        val seen = mutableListOf<String?>()
        val subscriber = ApplovinSubscriber()
        // The callback takes eight arguments; only maxAdUnitId is collected.
        subscriber.subscribe(app) { _, _, maxAdUnitId, _, _, _, _, _ -> seen += maxAdUnitId }
        val communicator = AppLovinCommunicator.getInstance(app)
        communicator.publish(revenueMessage("kept", 0.0))
        // Revenue of 0.0 is passed on, but -1.0 is dropped.
        communicator.publish(revenueMessage("dropped", -1.0))
        subscriber.unsubscribe(app)
        // After unsubscribing, messages no longer arrive.
        communicator.publish(revenueMessage("after", 1.0))
        assertEquals(listOf("kept"), seen)
    }

    @Test
    fun pausingFlushesPendingEventsAndResumingEndsTheFlush() {
        val falcon = startFalcon(app, server.url)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        falcon.trackEvent(FalconEventBuilder("before_pause").build())
        // Pausing sends the pending event within 4 s, well under the 10 s timer.
        activity.pause()
        waitFor(4000) { server.events("before_pause").isNotEmpty() }
        activity.resume()
        falcon.trackEvent(FalconEventBuilder("after_resume").build())
        // After resuming, a second pause and stop flushes again.
        activity.pause().stop()
        waitFor(4000) { server.events("after_resume").isNotEmpty() }
    }

    @Test
    fun failedSendIsCachedThenRetriedAsPile() {
        server.shutdown()
        // Takes a free port and closes it, so Falcon posts to a port where nothing listens.
        val port = ServerSocket(0).use { it.localPort }
        track(startFalcon(app, "http://127.0.0.1:$port/"), "offline", 3)
        // Waits until a cached row has failed at least twice, with a reason starting "Error: ".
        waitFor { cachedRows(app).any { it.second >= 2 } }
        assertTrue(cachedRows(app).any { it.first!!.startsWith("Error: ") })
        // A server on that same port then gets the three events, and the cache empties. This can
        // take up to 30 s of retry delay.
        server = EventsServer(port)
        waitFor(30000) { server.events("offline").size == 3 && cachedRows(app).isEmpty() }
        // Cached batches are resent only through track-pile.
        assertTrue(server.received.all { it.path == "/events/track-pile" })
    }

    @Test
    fun legacyBatchesAreMigratedThenSentAsPile() {
        // A legacy batch under batch_42; commit writes it before Falcon starts.
        prefs.edit().putString("batch_42", """[{"event_name":"legacy","event_params":[]}]""").commit()
        startFalcon(app, server.url)
        waitFor { server.events("legacy").isNotEmpty() }
        val legacy = server.events("legacy").single()
        assertEquals("/events/track-pile", legacy.path)
        val batch = legacy.batch!!
        // The migrated batch carries reason "migrate" and one attempt, and its preference key is
        // removed.
        assertEquals("migrate", batch["retryReason"].asString)
        assertEquals(1, batch["retryAttempts"].asInt)
        assertFalse(prefs.contains("batch_42"))
    }
}
