/*
 * Room access to the "event" table: reads, inserts and deletes of cached batches, plus retry
 * bookkeeping. Every method is suspend, so each call runs from a coroutine.
 */
package mg.falcon.and.cache

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedBatchDao {

	@Query("SELECT * FROM event")
	suspend fun getAll(): List<CachedBatch>

	/**
	 * Returns the newest rows first, ordered by id. For example, with ids 1–5 and limit 3, it
	 * returns 5, 4, 3.
	 */
	@Query("SELECT * FROM event ORDER BY id DESC LIMIT :limit")
	suspend fun loadLast(limit: Int): List<CachedBatch>

	@Query("SELECT * FROM event WHERE id IN (:ids)")
	suspend fun loadAllByIds(ids: LongArray): List<CachedBatch>

	/**
	 * REPLACE means a batch whose id already exists overwrites the stored row.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun insertAll(vararg cachedBatches: CachedBatch)

	@Delete
	suspend fun delete(cachedBatch: CachedBatch)

	@Query("DELETE FROM event WHERE id = :id")
	suspend fun delete(id: Long)

	@Query("DELETE FROM event WHERE id IN (:ids)")
	suspend fun delete(ids: Set<Long>)

	@Query("SELECT Count(*) FROM event")
	suspend fun count(): Int

	/**
	 * BETWEEN includes both ends, so start 2 and end 4 deletes ids 2, 3 and 4. The return value is
	 * the number of rows removed.
	 */
	@Query("DELETE FROM event WHERE id BETWEEN :start AND :end")
	suspend fun deleteRange(start: Long, end: Long): Int

    /**
     * Increments in SQL and returns the number of rows updated. Ids with no matching row are
     * ignored.
     */
    @Query("UPDATE event SET retry_attempts = retry_attempts + 1 WHERE id IN (:ids)")
    suspend fun incrementRetryAttempts(ids: Set<Long>): Int

    @Query("UPDATE event SET retry_reason = :reason WHERE id = :id")
    suspend fun updateRetryReason(id: Long, reason: String)
}
