/*
 * Collects events under one batch id, stamping each event with that id as it is added. The event
 * list is turned into JSON and compressed once, and the bytes are kept for later calls. makeCache
 * wraps those bytes in Base64 as a CachedBatch tagged with the first event's day.
 */
package mg.falcon.and.event

import android.util.Base64
import com.google.gson.Gson
import mg.falcon.and.cache.CachedBatch
import mg.falcon.and.utils.Compressor

class EventBatch(val id: Long) {
    companion object{
        val gson: Gson = Gson()
    }

    private val events: MutableList<FalconEvent> = mutableListOf<FalconEvent>()
    private var compressed: ByteArray? = null

    fun addEvent(event: FalconEvent) {
        event.batchId = this.id
        events.add(event)
    }

    fun getEvents(): List<FalconEvent> {
        return events
    }

    fun asCompressed(): ByteArray {
        // The bytes are built on the first call only, so events added after that are not in the
        // result.
        if (compressed == null) {
            compressed = Compressor.compress(gson.toJson(events))
        }
        return compressed!!
    }

    fun makeCache(reason: String): CachedBatch {
        // events[0] needs at least one event; an empty batch throws IndexOutOfBoundsException.
        return CachedBatch(this.id, events[0].day, Base64.encodeToString(this.asCompressed(), Base64.DEFAULT), 1, reason)
    }
}
