/*
 * Single-method callback that receives the fields of one AppLovin revenue event; because it is a
 * fun interface, a lambda can implement it.
 */
package mg.falcon.and.applovin

fun interface ITracker {

    fun onApplovinRevenue(
        adFormat: String?,
        countryCode: String?,
        maxAdUnitId: String?,
        id: String?,
        networkName: String?,
        revenue: Double,
        thirdPartyAdPlacementId: String?,
        userSegment: String?
    )
}
