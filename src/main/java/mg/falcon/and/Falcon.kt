/*
 * Sets up an analytics client: it builds a FalconContext from the options, hands that context to a
 * Tracker, and turns revenue callbacks from ApplovinSubscriber into "app_lovin_revenue" events.
 * Construction also tracks "first_open" when the context reports a first open, then a
 * "session_start" event carrying the tracker's cached queue count. Every event passes through
 * trackEvent, which stamps device, app and user fields from the shared FalconContext before
 * handing it to the tracker. Activity lifecycle callbacks call tracker.flush on pause, stop and
 * destroy, and tracker.unFlush on start and resume.
 */
package mg.falcon.and

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mg.falcon.and.applovin.ApplovinSubscriber
import mg.falcon.and.event.FalconEvent
import mg.falcon.and.event.FalconEventBuilder
import mg.falcon.and.event.Tracker

class Falcon(private val context: Context, options: FalconOptions) {
    private val falconContext:FalconContext
    private val tracker:Tracker
    private var applovinSubscriber:ApplovinSubscriber

    init {
        falconContext = FalconContext(context, options)
        tracker = Tracker(falconContext)
        applovinSubscriber = ApplovinSubscriber()
        // The callback maps each of its eight arguments to an event param under the same name, and
        // goes through trackEvent so the context fields are stamped too.
        applovinSubscriber.subscribe(context) { ad_format, country_code, max_ad_unit_id, id, network_name, revenue, third_party_ad_placement_id, user_segment ->
            this.trackEvent(FalconEventBuilder("app_lovin_revenue")
                .addEventParam("ad_format", ad_format)
                .addEventParam("country_code", country_code)
                .addEventParam("max_ad_unit_id", max_ad_unit_id)
                .addEventParam("id", id)
                .addEventParam("network_name", network_name)
                .addEventParam("revenue", revenue)
                .addEventParam("third_party_ad_placement_id", third_party_ad_placement_id)
                .addEventParam("user_segment", user_segment)
                .build())
        }

        Log.v("FALCON", "Falcon Initialized with environment: " + options.environment + " and trackUrl: " + options.trackUrl)

        if(falconContext.firstOpen) {
            this.trackEvent(event = FalconEventBuilder("first_open").build())
        }

        val sessionStartEventBuilder = FalconEventBuilder("session_start")
        // The count is read on the IO dispatcher, so session_start can reach the tracker after
        // first_open and after events tracked later on the calling thread; the scope is never kept
        // or cancelled.
        CoroutineScope(Dispatchers.IO).launch {
            this@Falcon.trackEvent(event = sessionStartEventBuilder.addEventParam("cached_batch_count", this@Falcon.tracker.cachedQueueCount().toLong()).build())
        }

        // The cast throws ClassCastException if applicationContext is not an Application; nothing
        // unregisters these callbacks, so each Falcon instance adds another set.
        val app = context.applicationContext as Application
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Log.v("FALCON LIFECYCLE", "Activity Created")
            }

            override fun onActivityStarted(activity: Activity) {
                Log.v("FALCON LIFECYCLE", "Activity Started")
                this@Falcon.tracker.unFlush()
            }

            override fun onActivityResumed(activity: Activity) {
                Log.v("FALCON LIFECYCLE", "Activity Resumed")
                this@Falcon.tracker.unFlush()
            }

            // Unlike the other lifecycle hooks, pause flushes without logging.
            override fun onActivityPaused(activity: Activity) {
                this@Falcon.tracker.flush()
            }

            override fun onActivityStopped(activity: Activity) {
                Log.v("FALCON LIFECYCLE", "Activity Stopped")
                this@Falcon.tracker.flush()
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                Log.v("FALCON LIFECYCLE", "Activity Save Instance State")
            }

            override fun onActivityDestroyed(activity: Activity) {
                Log.v("FALCON LIFECYCLE", "Activity Destroyed")
                this@Falcon.tracker.flush()
            }
        })
    }
    /**
     * Overwrites whatever these fields already held on the event, so values set by the caller are
     * replaced by the current FalconContext values.
     */
    fun trackEvent(event: FalconEvent){
        event.falconId = this.falconContext.falconId
        event.userParams = this.falconContext.userParams
        event.osName = this.falconContext.osName
        event.osVersion = this.falconContext.osVersion
        event.deviceBrand = this.falconContext.deviceBrand
        event.deviceModel = this.falconContext.deviceModel
        event.appId = this.falconContext.appId
        event.appVersion = this.falconContext.appVersion
        event.country = this.falconContext.country
        event.sdkVersion = this.falconContext.sdkVersion
        event.installTime = this.falconContext.installTime
        tracker.track(event)
    }
    /**
     * The overloads all delegate to FalconContext; changes show up in events tracked afterwards,
     * since trackEvent reads userParams at call time.
     */
    fun addUserParam(key:String, value:String){
        this.falconContext.addUserParam(key, value)
    }
    fun addUserParam(key:String, value:Long){
        this.falconContext.addUserParam(key, value)
    }
    fun addUserParam(key:String, value:Double){
        this.falconContext.addUserParam(key, value)
    }
    /**
     * The prefix flag is passed on unchanged to FalconContext.removeUserParam.
     */
    fun removeUserParam(key:String, prefix:Boolean){
        this.falconContext.removeUserParam(key, prefix)
    }
}
