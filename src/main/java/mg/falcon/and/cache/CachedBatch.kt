/*
 * Room row in table "event" that stores one serialized batch with its day, retry count and last
 * retry reason.
 */
package mg.falcon.and.cache

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
	tableName = "event"
)
/**
 * With autoGenerate, inserting id 0 lets Room assign the next id. retryAttempts is mutable so the
 * count can change in memory.
 */
data class CachedBatch(
	@PrimaryKey(autoGenerate = true) val id: Long,
	@ColumnInfo(name = "day") val day: String,
	@ColumnInfo(name = "data") val data: String,
	@ColumnInfo(name = "retry_attempts") var retryAttempts: Int,
    @ColumnInfo(name = "retry_reason") val retryReason: String?
)
