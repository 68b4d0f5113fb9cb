/*
 * Declares the Retrofit endpoints for posting event lists, batch piles and AppLovin revenue
 * events. Each endpoint sends the app key in the X-App-Key header and returns the raw Response, so
 * callers can check the status themselves.
 */
package mg.falcon.and.transport

import mg.falcon.and.applovin.model.ApplovinRevenueEvent
import mg.falcon.and.event.FalconBatch
import mg.falcon.and.event.FalconEvent
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

internal interface FalconApiClient {

    @POST("/events/track-batch")
    suspend fun trackBatch(@Body events: List<FalconEvent>, @Header("X-App-Key") appKey: String): Response<EventTrackResponse>

    @POST("/events/track-pile")
    suspend fun trackPile(@Body pile: List<FalconBatch>, @Header("X-App-Key") appKey: String): Response<EventTrackResponse>

    /**
     * Shares its path with the list overload but takes a prebuilt body. noCache defaults to false,
     * and Retrofit omits the query parameter when it is null.
     */
    @Headers("Content-Encoding: application/gzip")
    @POST("/events/track-batch")
    suspend fun trackBatch(@Body body: RequestBody,
                           @Header("X-App-Key") appKey: String,
                           @Query("noCache") noCache: Boolean? = false): Response<EventTrackResponse>

    @POST("/applovin/revenue")
    suspend fun trackApplovinRevenue(@Body event: List<ApplovinRevenueEvent>, @Header("X-App-Key") appKey: String): Response<EventTrackResponse>
}
