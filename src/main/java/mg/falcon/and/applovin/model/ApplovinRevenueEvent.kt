/*
 * Holds one revenue event's ad fields together with user identifiers and time fields. Gson writes
 * each property under its SerializedName key, so renaming a Kotlin property leaves the JSON key
 * unchanged.
 */
package mg.falcon.and.applovin.model

import com.google.gson.annotations.SerializedName

/**
 * day, eventTime and revenue are non-nullable. Every other field may be null.
 */
data class ApplovinRevenueEvent(
    @SerializedName("adjust_id") val adjustId: String?,
    @SerializedName("firebase_id") val firebaseId: String?,
    @SerializedName("user_data") val userData: String?,
    @SerializedName("day") val day: String,
    @SerializedName("event_time") val eventTime: String,
    @SerializedName("ad_format") val adFormat: String?,
    @SerializedName("country_code") val countryCode: String?,
    @SerializedName("event_id") val eventId: String?,
    @SerializedName("max_ad_unit_id") val maxAdUnitId: String?,
    @SerializedName("network_name") val networkName: String?,
    @SerializedName("revenue") val revenue: Double,
    @SerializedName("third_party_ad_placement_id") val thirdPartyAdPlacementId: String?,
    @SerializedName("user_segment") val userSegment: String?
)
