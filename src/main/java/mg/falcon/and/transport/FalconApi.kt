/*
 * Sends event data to an HTTP endpoint through a Retrofit client and reports each outcome as a
 * nullable string. There are three send paths: a list of events, raw bytes with a no-cache flag,
 * or a list of batches, and each one passes the app key from the options. Each path returns null
 * on success, "HTTP: <code>" on a non-success status, or "Error: <message>" when the call throws.
 */
package mg.falcon.and.transport

import mg.falcon.and.Environment
import mg.falcon.and.FalconOptions
import mg.falcon.and.event.FalconBatch
import mg.falcon.and.event.FalconEvent
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val BaseUrl = "https://events.publisher.example"
const val TestBaseUrl = "https://events.publisher.example"

internal class FalconApi(private val options: FalconOptions) {

    /**
     * This getter is read only while building the client below, so a later change to the options
     * does not move an existing client.
     */
    private val baseUrl: String
        get() {
            return when (options.environment) {
                Environment.PRODUCTION -> BaseUrl
                Environment.SANDBOX -> {
                    // Sandbox uses the track URL from the options when it is set; production
                    // ignores it.
                    options.trackUrl ?: TestBaseUrl
                }
            }
        }

    private var apiClient = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(FalconApiClient::class.java)

    private val medType = MediaType.parse("application/json")

    suspend fun trackBatch(events: List<FalconEvent>): String? {
        return try {
            val response: Response<EventTrackResponse> = apiClient.trackBatch(events, options.appKey)
            // Only codes 200–299 count as success, so a 503 yields "HTTP: 503".
            if (response.isSuccessful) null else "HTTP: ${response.code()}"
        } catch (ex: Exception) {
            "Error: ${ex.message}"
        }
    }

    suspend fun trackBatch(data: ByteArray, noCache: Boolean): String? {
        return try {
            // The bytes are sent unchanged under the JSON media type, bypassing the Gson
            // converter.
            val body = RequestBody.create(medType, data)
            val response: Response<EventTrackResponse> = apiClient.trackBatch(body, options.appKey, noCache)
            if (response.isSuccessful) null else "HTTP: ${response.code()}"
        } catch (ex: Exception) {
            "Error: ${ex.message}"
        }
    }

    suspend fun trackPile(pile: List<FalconBatch>): String? {
        return try {
            val response: Response<EventTrackResponse> = apiClient.trackPile(pile, options.appKey)
            if (response.isSuccessful) null else "HTTP: ${response.code()}"
        } catch (ex: Exception) {
            "Error: ${ex.message}"
        }
    }
}
