/*
 * Shows a host app's use of Falcon in one run. It starts a local EventsServer and builds sandbox
 * options whose trackUrl points at that server. It then adds a user param, tracks two events and
 * sends the activity to the background so Falcon flushes. The run passes only if the purchase
 * event reaches the server within 15 s.
 */
package mg.falcon.and.example

import android.app.Activity
import eventsserver.EventsServer
import mg.falcon.and.Environment
import mg.falcon.and.Falcon
import mg.falcon.and.FalconOptions
import mg.falcon.and.event.FalconEventBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: an app's part, run under Robolectric against the events server stand-in with
 * mvn -B test -Dtest=FalconExample
 */
@RunWith(RobolectricTestRunner::class)
class FalconExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Falcon reports this versionName as app_version.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0"
        val server = EventsServer()

        val falcon = Falcon(app, FalconOptions.Builder()
            .appKey("example-app-key")
            .environment(Environment.SANDBOX)
            .trackUrl(server.url)
            .build())
        // Added before the events, so both carry level 7 as a user param.
        falcon.addUserParam("level", 7L)
        falcon.trackEvent(FalconEventBuilder("level_start").addEventParam("level", 7L).build())
        falcon.trackEvent(FalconEventBuilder("purchase").addEventParam("item", "sword").addEventParam("price", 1.99).build())

        // The app goes to the background: Falcon flushes what is pending.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()

        // Polls every 100 ms until the purchase event arrives or 15 s pass. The server is shut
        // down before the check, so it stops even when the check fails.
        val deadline = System.currentTimeMillis() + 15000
        while (server.events("purchase").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        server.shutdown()
        check(server.events("purchase").isNotEmpty()) { "the events server received nothing" }
    }
}
