/*
 * Tracker buffers events in a MemoryCache and sends them to FalconApi in batches, from a loop on
 * Dispatchers.IO that runs every ten seconds and also whenever track sees the cache reach five
 * events. Each send takes a mutex, so sends never overlap each other or a retry attempt. A failed
 * send clears online and, if no retry job is running, starts one that resends cached piles with
 * jittered delays until none remain. flush protects in-flight batches and sends whatever is
 * pending, and the flag it sets stays on until unFlush.
 */
package mg.falcon.and.event

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mg.falcon.and.FalconContext
import mg.falcon.and.cache.MemoryCache
import mg.falcon.and.transport.FalconApi
import mg.falcon.and.utils.Jitter

internal class Tracker(val context: FalconContext) {
    suspend fun cachedQueueCount(): Int {
        return memoryCache.cachedBatchCount()
    }

    companion object {
        private const val TAG = "FalconTracker"
    }

    private val api = FalconApi(context.options)
    private val memoryCache = MemoryCache(context.diskCache)
    private val mutex = Mutex()
    /**
     * Milliseconds between periodic sends, so 10000L is ten seconds.
     */
    private val batchInterval = 10000L
    private val maxBatchSize = 5
    /**
     * Read and written under the mutex; while false, sendCurrentBatch completes new batches as
     * "offline" without calling the API.
     */
    private var online = true
    private var job: Job
    /**
     * Non-null while a retry loop is running; sendCurrentBatch passes retryJob == null to
     * trackBatch and starts a new loop only when this is null.
     */
    private var retryJob: Job? = null

    init {
        // The retry loop runs at construction so piles memoryCache already holds get sent; it ends
        // at once if nextPile is empty.
        startRetryJob()
        job = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                sendCurrentBatch()
                delay(batchInterval)
            }
        }
    }

    /**
     * Batches taken from the cache but not yet completed, keyed by batch id, so flush can protect
     * them.
     */
    private val ongoingBatches = ConcurrentHashMap<Long, OngoingBatch>()
    private var flushing = AtomicBoolean(false)

    private suspend fun sendCurrentBatch(threshold: Int? = null) {
        Log.v(TAG, "sending current batch with threshold: " + (threshold ?: 0))

        // reset hands over pending events as a batch; on null nothing is sent.
        val batch = memoryCache.reset(threshold) ?: return

        val ongoing = OngoingBatch(batch)
        ongoingBatches[batch.id] = ongoing

        // flush's own protect pass only reaches batches already in ongoingBatches, so a batch
        // created during a flush is protected here.
        if (flushing.get()) {
            ongoing.protect(memoryCache, "flush_1")
        }

        Log.v(TAG, "sending current batch, event count: " + ongoing.data().size)

        mutex.withLock {
            try {
                if (!online) {
                    ongoing.complete("offline", memoryCache)
                } else {
                    val data = ongoing.compressedData()
                    val error = api.trackBatch(data, retryJob == null)
                    ongoing.complete(error, memoryCache)
                    // Example: trackBatch returns an error, online becomes false, a retry loop
                    // starts, and later batches complete as "offline" until that loop sets online
                    // back to true.
                    online = error == null
                    if (!online && retryJob == null) {
                        startRetryJob()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "error on sendCurrentBatch", e)
                ongoing.complete(e.message, memoryCache)
            } finally {
                // Runs whether the batch succeeded, failed or threw, so no batch stays listed.
                ongoingBatches.remove(ongoing.id())
            }
        }
    }

    // Resends cached failed batches with jittered backoff until none are left. The job is assigned
    // before it starts, so its own retryJob = null always comes after.
    private fun startRetryJob() {
        retryJob = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
            val jitter = Jitter(100, 20000)
            var attempt = 0

            // The lock is held while each pile is sent and released only during the delay, letting
            // normal sends run between attempts.
            mutex.lock()

            var batches = memoryCache.nextPile()
            while (batches.isNotEmpty()) {
                try {
                    Log.v(TAG, "Attempting failed batches. Id Range: " + batches.first().id + " - " + batches.last().id)
                    val errorMsg = api.trackPile(batches)
                    if (errorMsg == null) {
                        online = true
                        memoryCache.remove(batches)
                        // Resetting attempt means the next delay starts again from the first step
                        // of the jitter schedule.
                        attempt = 0

                        Log.v(TAG, "Attempt success for batches. Id Range: " + batches.first().id + " - " + batches.last().id)
                    } else {
                        online = false
                        attempt++
                        memoryCache.pileFailed(batches)

                        Log.v(TAG, "Attempt failed for batches. Error: " + errorMsg + " Id Range: " + batches.first().id + " - " + batches.last().id)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "error on sendCurrentBatch", e)
                    // On an exception the pile is neither removed nor marked failed, and online is
                    // left unchanged.
                    attempt++
                }
                mutex.unlock()
                val nextDelay = jitter.getNextDelay(attempt)
                Log.v(TAG, "delay: $nextDelay attempt: $attempt")
                delay(nextDelay)
                mutex.lock()
                batches = memoryCache.nextPile()
            }
            retryJob = null
            mutex.unlock()
        }
        retryJob?.start()
    }


    fun track(event: FalconEvent) {
        val count = memoryCache.add(event)
        // Example: the fifth tracked event gives count 5, so sendCurrentBatch(5) runs at once
        // instead of waiting for the ten-second loop.
        if (count >= maxBatchSize) {
            CoroutineScope(Dispatchers.IO).launch {
                sendCurrentBatch(maxBatchSize)
            }
        }
    }

    fun flush() {
        if (flushing.get()) return
        flushing.set(true)
        CoroutineScope(Dispatchers.IO).launch {
            // If unFlush ran before this coroutine started, the flush does nothing.
            if (!flushing.get()) {
                return@launch
            }

            ongoingBatches.values.forEach { batch ->
                batch.protect(memoryCache, "flush_2")
            }
            // Threshold 1 lets even a single pending event be sent.
            sendCurrentBatch(1)
        }
    }

    fun unFlush() {
        flushing.set(false)
    }
}
