/*
 * Holds the status string that Gson reads from a tracking endpoint's response body.
 */
package mg.falcon.and.transport

internal data class EventTrackResponse(
    val status: String
)
