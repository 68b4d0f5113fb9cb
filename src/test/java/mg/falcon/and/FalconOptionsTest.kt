/*
 * Checks how FalconOptions.Builder maps its inputs and how FalconApi picks its server from them.
 * It then posts one batch to a MockWebServer and checks the request's path, app-key header, and
 * the string returned for an HTTP error.
 */
package mg.falcon.and

import kotlinx.coroutines.runBlocking
import mg.falcon.and.transport.BaseUrl
import mg.falcon.and.transport.FalconApi
import mg.falcon.and.transport.TestBaseUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class FalconOptionsTest {

    private fun builder() = FalconOptions.Builder().appKey("key")

    /**
     * Reads FalconApi's getBaseUrl by reflection, with access checks lifted, to get the server it
     * chose.
     */
    private fun serverOf(options: FalconOptions): String =
        FalconApi::class.java.getDeclaredMethod("getBaseUrl").apply { isAccessible = true }.invoke(FalconApi(options)) as String

    @Test
    fun builderMapsEnvironmentCodesAndEmptyTrackUrl() {
        assertEquals(Environment.SANDBOX, builder().environment(1).build().environment)
        assertEquals(Environment.PRODUCTION, builder().environment(0).build().environment)
        // Any code other than 1, such as 7, maps to PRODUCTION.
        assertEquals(Environment.PRODUCTION, builder().environment(7).build().environment)
        assertEquals(Environment.SANDBOX, builder().environment(Environment.SANDBOX).build().environment)
        // Empty and null trackUrl both end as null.
        assertNull(builder().trackUrl("").build().trackUrl)
        assertNull(builder().trackUrl(null).build().trackUrl)
        // Building without an appKey throws NullPointerException.
        assertThrows(NullPointerException::class.java) { FalconOptions.Builder().build() }
    }

    @Test
    fun serverIsChosenFromEnvironmentAndTrackUrl() {
        // In production a trackUrl is ignored, and BaseUrl is used. In sandbox, TestBaseUrl
        // applies unless a trackUrl is given.
        assertEquals(BaseUrl, serverOf(builder().trackUrl("http://127.0.0.1:1/").build()))
        assertEquals(TestBaseUrl, serverOf(builder().environment(Environment.SANDBOX).build()))
        assertEquals("http://127.0.0.1:1/", serverOf(builder().environment(1).trackUrl("http://127.0.0.1:1/").build()))
    }

    @Test
    fun sandboxPostsToTrackUrlAndReportsHttpErrors() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(503))
        server.start()
        val api = FalconApi(builder().environment(1).trackUrl(server.url("/").toString()).build())
        // A 503 comes back as the string "HTTP: 503". The true argument appears as the
        // noCache=true query.
        assertEquals("HTTP: 503", runBlocking { api.trackBatch(byteArrayOf(1), true) })
        val request = server.takeRequest()
        assertEquals("/events/track-batch?noCache=true", request.path)
        assertEquals("key", request.getHeader("X-App-Key"))
        server.shutdown()
    }
}
