/*
 * Checks, under Robolectric, the batching rules of MemoryCache over DiskCache, how OngoingBatch
 * decides what stays cached, and two rules of FalconEventBuilder. All tests share one DiskCache on
 * the app's storage, and MemoryCache writes through it. rows() reads back up to ten stored batches
 * as (id, retryReason) pairs, so each test can compare what is left on disk after each step.
 */
package mg.falcon.and

import android.app.Application
import android.content.Context
import kotlinx.coroutines.runBlocking
import mg.falcon.and.cache.DiskCache
import mg.falcon.and.cache.MemoryCache
import mg.falcon.and.event.EventBatch
import mg.falcon.and.event.FalconEventBuilder
import mg.falcon.and.event.FalconParam
import mg.falcon.and.event.OngoingBatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheRulesTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val diskCache = DiskCache(app)
    private val memoryCache = MemoryCache(diskCache)

    private fun event() = FalconEventBuilder("e").build()

    /**
     * runBlocking lets the plain test methods call this as well as the coroutine test.
     */
    private fun rows() = runBlocking { diskCache.loadLastBatches(10).map { it.id to it.retryReason } }

    @Test
    fun resetCutsAtTheThresholdAndMovesToTheNextId() {
        // An empty cache gives no batch, even at a threshold of 1.
        assertNull(memoryCache.reset(1))
        repeat(4) { memoryCache.add(event()) }
        // Four events are under a threshold of 5, so nothing is cut. The next add returns the new
        // count, 5, which does reach it.
        assertNull(memoryCache.reset(5))
        assertEquals(5, memoryCache.add(event()))
        val batch = memoryCache.reset(5)!!
        assertEquals(1L, batch.id)
        assertTrue(batch.getEvents().all { it.batchId == 1L })
        // Cutting batch 1 stores the next id, 2, in the falcon_cache preferences.
        assertEquals(2L, app.getSharedPreferences("falcon_cache", Context.MODE_PRIVATE).getLong("last_batch_id", 0))

        memoryCache.add(event())
        assertEquals(2L, memoryCache.reset(1)!!.id)
    }

    @Test
    fun ongoingBatchKeepsOneCachedCopyUntilItsSendSucceeds() = runBlocking {
        fun ongoing(id: Long) = OngoingBatch(EventBatch(id).apply { addEvent(event()) })

        // Protecting twice leaves one row, and it keeps the first reason, not flush_2. A
        // successful complete then deletes it.
        val sent = ongoing(1)
        sent.protect(memoryCache, null)
        sent.protect(memoryCache, "flush_2")
        assertEquals(listOf(1L to "app_close_protection"), rows())
        sent.complete(null, memoryCache)
        assertEquals(emptyList<Any>(), rows())

        // A failed send stores its reason, and a later successful complete does not remove that
        // row.
        val failed = ongoing(2)
        failed.protect(memoryCache, "flush_2")
        failed.complete("HTTP: 503", memoryCache)
        failed.complete(null, memoryCache)
        assertEquals(listOf(2L to "HTTP: 503"), rows())

        // An unprotected batch is still cached when its send fails. Protecting after a successful
        // complete adds nothing. Rows come back newest id first: 3, then 2.
        ongoing(3).complete("offline", memoryCache)
        ongoing(4).apply { complete(null, memoryCache); protect(memoryCache, "late") }
        assertEquals(listOf(3L to "offline", 2L to "HTTP: 503"), rows())
    }

    @Test
    fun builderKeepsEventTimesIncreasingAndFillsOneParamPerKey() {
        val first = event()
        val second = event()
        assertTrue(second.eventTime > first.eventTime)
        val built = FalconEventBuilder("c").addEventParam("k", "s").addEventParam("k", 2L).build()
        // Adding "k" twice yields one param that holds both the string and the integer value.
        assertEquals(listOf(FalconParam("k", "s", 2L, null)), built.eventParams)
    }
}
