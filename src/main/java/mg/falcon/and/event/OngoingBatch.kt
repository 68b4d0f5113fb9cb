/*
 * Wraps one event batch that is being sent, and uses a mutex to keep its cache state consistent
 * with a MemoryCache. protect persists the batch at most once, and only before completion.
 * complete runs at most once. If the batch was protected, success removes the cached copy and
 * failure updates its persist reason. If it was not protected, only a failure persists it. The
 * completed and protected flags are shared, so the order in which protect and complete run decides
 * what gets written.
 */
package mg.falcon.and.event

import android.util.Log
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mg.falcon.and.cache.MemoryCache

internal class OngoingBatch(private val batch: EventBatch) {

    private val lock = Mutex()
    private var completed = false
    private var protected = false

    fun id() = batch.id

    suspend fun protect(cache: MemoryCache, reason: String?) {
        lock.withLock {
            // Returning inside withLock still releases the mutex, so calling protect again, or
            // after completion, does nothing.
            if (completed || protected) return
            Log.v("OB", "protected id: ${id()}, reason: ${reason ?: ""}")
            cache.persist(batch, reason ?: "app_close_protection")
            protected = true
        }
    }

    suspend fun complete(error: String?, cache: MemoryCache) {
        lock.withLock {
            if (completed) return
            completed = true
            Log.v("OB", "completed id: ${id()}, protected: $protected, error: ${error ?: ""}")
            if (protected) {
                // if no error
                if (error == null) {
                    // then remove cached item
                    cache.remove(batch.id)
                } else {
                    // else update persist reason
                    cache.updatePersistReason(batch.id, error)
                }
            } else {
                // An unprotected batch that succeeds leaves nothing in the cache.
                if (error != null) {
                    cache.persist(batch, error)
                }
            }
        }
    }

    fun data(): List<FalconEvent> {
        return batch.getEvents()
    }

    fun compressedData(): ByteArray {
        return batch.asCompressed()
    }
}
