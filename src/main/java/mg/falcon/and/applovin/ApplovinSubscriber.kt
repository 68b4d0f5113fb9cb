/*
 * Receives ad revenue messages from the AppLovin communicator on the "max_revenue_events" topic
 * and passes their fields to an ITracker. Call subscribe before any message arrives, because
 * onMessageReceived uses the listener with !!. Call unsubscribe to clear the listener and remove
 * the topic subscription.
 */
package mg.falcon.and.applovin

import android.content.Context
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber

class ApplovinSubscriber : AppLovinCommunicatorSubscriber {

    /**
     * Set by subscribe and cleared by unsubscribe. It must be non-null whenever a message is
     * delivered.
     */
    private var listener: ITracker? = null

    fun subscribe(context: Context, tracker: ITracker) {

        this.listener = tracker
        AppLovinCommunicator.getInstance(context)
            .subscribe(this, "max_revenue_events")
    }

    fun unsubscribe(context: Context) {

        this.listener = null
        AppLovinCommunicator.getInstance(context)
            .unsubscribe(this, "max_revenue_events")
    }

    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {

        val data = message!!.messageData

        val adFormat = data.getString("ad_format")
        val countryCode = data.getString("country_code")
        val id = data.getString("id")
        val maxAdUnitId = data.getString("max_ad_unit_id")
        val networkName = data.getString("network_name")
        val revenue = data.getDouble("revenue")
        val thirdPartyAdPlacementId = data.getString("third_party_ad_placement_id")
        val userSegment = data.getString("user_segment")

        // Only revenue values above -1 are forwarded. For example, -1 is dropped, while 0 and
        // 0.002 are passed on.
        if (revenue > -1) {
           // Arguments follow ITracker's parameter order, so maxAdUnitId comes before id.
           listener!!.onApplovinRevenue(
               adFormat,
               countryCode,
               maxAdUnitId,
               id,
               networkName,
               revenue,
               thirdPartyAdPlacementId,
               userSegment
           )
        }
    }

    /**
     * Identifies this subscriber to the communicator.
     */
    override fun getCommunicatorId(): String = "mg.falcon"
}
