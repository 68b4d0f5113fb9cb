/*
 * Builds one FalconEvent, stamped at construction with the UTC day and a microsecond timestamp.
 * Across all builders in the process, that timestamp is unique and rises strictly. Each key holds
 * one param, and setting a key again overwrites only the typed slot for that call.
 */
package mg.falcon.and.event

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class FalconEventBuilder(val eventName: String) {
    companion object {
        /**
         * Holds the last timestamp given to any builder; it is read and written only inside
         * synchronized(mutex).
         */
        var lastTime: Long = 0
        var mutex: Any = Object()
    }

    private var day: String
    private var time: Long
    private var eventParams = mutableListOf<FalconParam>()

    init {
        val now = Date()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        day = sdf.format(now)
        // Multiplying milliseconds by 1000 gives microseconds, so 1700 ms becomes 1700000.
        time = now.time * 1000

        // Keep event timestamps (in microseconds) strictly increasing across builders
        synchronized(mutex) {
            // If two builders start in the same millisecond, the second also gets 1700000, which
            // is not above lastTime, so it becomes 1700001.
            if (time <= lastTime) time = lastTime + 1

            lastTime = time
        }
    }

    fun addEventParam(key: String, value: String?): FalconEventBuilder {
        // When a key already exists, only its string slot changes, so a key set first as a Long
        // and then as a String keeps both values.
        val eventParam = eventParams.firstOrNull { it.key == key }
        if (eventParam != null) eventParam.stringValue = value
        else eventParams.add(FalconParam(key, value, null, null))
        return this
    }

    fun addEventParam(key: String, value: Long): FalconEventBuilder {
        // The cast picks the nullable overload, so this method does not call itself.
        return addEventParam(key, value as Long?)
    }

    fun addEventParam(key: String, value: Double): FalconEventBuilder {
        return addEventParam(key, value as Double?)
    }

    fun addEventParam(key: String, value: Long?): FalconEventBuilder {
        val eventParam = eventParams.firstOrNull { it.key == key }
        if (eventParam != null) eventParam.intValue = value
        else eventParams.add(FalconParam(key, null, value, null))
        return this
    }

    fun addEventParam(key: String, value: Double?): FalconEventBuilder {
        val eventParam = eventParams.firstOrNull { it.key == key }
        if (eventParam != null) eventParam.floatValue = value
        else eventParams.add(FalconParam(key, null, null, value))
        return this
    }

    fun build(): FalconEvent {
        // The list passed in is the builder's own, so later addEventParam calls also change events
        // already built.
        return FalconEvent(day, time, "", 0, null, eventName, eventParams, "", "", "", "", "", "", "", 0, "")
    }
}
