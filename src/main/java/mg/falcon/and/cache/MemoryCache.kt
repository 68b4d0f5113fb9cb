/*
 * Collects incoming events into a current in-memory batch and rotates it out through reset, either
 * when a size threshold is reached or, without a threshold, at most once per 100ms. Callers then
 * persist each rotated batch to disk, and the newest ten are also kept in a FIFO queue. nextPile
 * hands out copies of the queued batches and refills the queue from disk when it is empty. remove
 * and pileFailed apply the same change to both disk and memory so the two stay in step.
 */
package mg.falcon.and.cache

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mg.falcon.and.event.EventBatch
import mg.falcon.and.event.FalconBatch
import mg.falcon.and.event.FalconEvent

internal class MemoryCache(private val diskCache: DiskCache) {

    // a FIFO, cache-hot values of the last saved batches (persisted or not)
    private val batchQueue = mutableListOf<CachedBatch>()
    private val mutex = Mutex()

    /**
     * Ids continue from the last id stored on disk, so they keep increasing across restarts.
     */
    private var currentBatchId = diskCache.getLastBatchId()
    private var lastResetTime = System.currentTimeMillis()
    private var currentBatch = EventBatch(currentBatchId)

    fun reset(threshold: Int?): EventBatch? = synchronized(mutex) {
        if (currentBatch.getEvents().isEmpty()) return null

        when {
            // without a threshold, resets are throttled to one per 100ms
            threshold == null && System.currentTimeMillis() - lastResetTime < 100 -> return null
            // For example, with threshold 20 and 19 buffered events, nothing rotates.
            threshold != null && currentBatch.getEvents().size < threshold -> return null
        }

        lastResetTime = System.currentTimeMillis()
        // Returns the filled batch and installs an empty one with the next id: if the id is 5,
        // batch 5 is returned, and 6 becomes current and is saved to disk.
        return EventBatch(currentBatchId + 1).let { batch ->
            val current = currentBatch
            currentBatchId++
            diskCache.setLastBatchId(currentBatchId)
            currentBatch = batch
            current
        }
    }

    fun add(event: FalconEvent) = synchronized(mutex) {
        currentBatch.addEvent(event)
        // Returns the new event count, which callers can compare against a reset threshold.
        currentBatch.getEvents().size
    }

    suspend fun remove(pile: List<FalconBatch>) {
        val batchIds = pile.map { it.id }.toSet()
        mutex.withLock {
            diskCache.remove(batchIds)
            batchQueue.removeAll { it.id in batchIds }
        }
    }

    suspend fun remove(id: Long) {
        mutex.withLock {
            diskCache.remove(id)
            batchQueue.removeIf { it.id == id }
        }
    }

    suspend fun updatePersistReason(id: Long, reason: String) {
        // Runs without the lock and changes only disk, so the retryReason of a queued batch stays
        // as it was.
        diskCache.updateRetryReason(id, reason)
    }

    suspend fun pileFailed(pile: List<FalconBatch>) {
        val ids = pile.map { it.id }.toSet()

        mutex.withLock {
            diskCache.incrementRetryAttempts(ids)
            batchQueue.filter { it.id in ids }.forEach {
                // Keeps the in-memory retry count equal to the one just incremented on disk.
                it.retryAttempts++
            }
        }
    }

    suspend fun persist(batch: EventBatch, reason: String) {
        mutex.withLock {
            val cachedBatch = batch.makeCache(reason)
            batchQueue += cachedBatch
            diskCache.putBatch(cachedBatch)

            // keep only the 10 most recent batches in memory
            if (batchQueue.size > 10) {
                // Evicts only from memory, and the disk copy stays.
                batchQueue.removeAt(0)
            }
        }
    }

    suspend fun nextPile(): List<FalconBatch> {
        // when the in-memory queue is empty, reload the last 10 batches from disk
        return mutex.withLock {
            // The queue is only refilled when empty, so older batches stay on disk until it
            // drains.
            if (batchQueue.isEmpty()) {
                diskCache.loadLastBatches(10).asReversed().let {
                    batchQueue.addAll(it)
                }
            }

            // Copies into FalconBatch, so callers get a snapshot rather than the mutable
            // CachedBatch whose retryAttempts can still change.
            batchQueue.map {
                FalconBatch(
                    it.id,
                    it.data,
                    it.retryAttempts,
                    it.retryReason,
                )
            }
        }
    }

    suspend fun cachedBatchCount() = diskCache.cachedBatchCount()
}
