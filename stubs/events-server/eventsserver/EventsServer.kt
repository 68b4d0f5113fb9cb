/*
 * Stand-in for the events server behind BaseUrl and TestBaseUrl, which can't be had here. It serves
 * the two calls the SDK makes, on 127.0.0.1, with the HTTP part handed to MockWebServer:
 * POST /events/track-batch, a gzipped JSON array of events, and POST /events/track-pile, a JSON
 * array of batches whose data is Base64 of such gzip. It keeps and prints every event it decodes
 * and answers {"status": "ok"}; a body it can't decode gets a 400.
 */
package eventsserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class EventsServer(port: Int = 0) {

    /** One event as it arrived; batch is the pile entry it came in, for track-pile. */
    class Received(val path: String, val appKey: String?, val noCache: String?, val event: JsonObject, val batch: JsonObject?) {
        val name: String get() = event["event_name"].asString

        fun param(key: String): Any? = valueOf(event["event_params"], key)

        fun userParam(key: String): Any? = valueOf(event["user_params"], key)
    }

    val received = CopyOnWriteArrayList<Received>()
    private val server = MockWebServer()

    init {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl.encodedPath()
                val batches: List<Pair<JsonObject?, ByteArray>> = try {
                    when (path) {
                        "/events/track-batch" -> listOf(null to request.body.readByteArray().let {
                            if (request.getHeader("Content-Encoding")?.contains("gzip") == true) gunzip(it) else it
                        })
                        "/events/track-pile" -> JsonParser.parseString(request.body.readUtf8()).asJsonArray.map {
                            val batch = it.asJsonObject
                            batch to gunzip(Base64.getMimeDecoder().decode(batch["data"].asString))
                        }
                        else -> return MockResponse().setResponseCode(404)
                    }
                } catch (e: Exception) {
                    return MockResponse().setResponseCode(400)
                }
                val arrived = try {
                    batches.flatMap { (batch, data) ->
                        JsonParser.parseString(String(data, Charsets.UTF_8)).asJsonArray.map {
                            Received(path, request.getHeader("X-App-Key"), request.requestUrl.queryParameter("noCache"), it.asJsonObject, batch)
                        }
                    }
                } catch (e: Exception) {
                    return MockResponse().setResponseCode(400)
                }
                arrived.forEach {
                    println("[events-server] $path ${it.name} params ${describe(it.event["event_params"])} user_params ${describe(it.event["user_params"])}")
                }
                received.addAll(arrived)
                return MockResponse().setHeader("Content-Type", "application/json").setBody("{\"status\": \"ok\"}")
            }
        })
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    val url: String get() = server.url("/").toString()

    fun events(name: String): List<Received> = received.filter { it.name == name }

    fun shutdown() = server.shutdown()

    private companion object {
        fun gunzip(data: ByteArray): ByteArray = GZIPInputStream(data.inputStream()).use { it.readBytes() }

        fun value(param: JsonObject): Any? =
            param["string_value"]?.asString ?: param["int_value"]?.asLong ?: param["float_value"]?.asDouble

        fun valueOf(params: JsonElement?, key: String): Any? = (params as? JsonArray)
            ?.map { it.asJsonObject }?.firstOrNull { it["key"].asString == key }?.let { value(it) }

        fun describe(params: JsonElement?): String = (params as? JsonArray)
            ?.joinToString(", ", "{", "}") { "${it.asJsonObject["key"].asString}=${value(it.asJsonObject)}" } ?: "{}"
    }
}
