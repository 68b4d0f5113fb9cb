/*
 * Room database, schema version 1, storing CachedBatch rows accessed through batchDao.
 */
package mg.falcon.and.cache

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [CachedBatch::class], version = 1)
internal abstract class FalconDb : RoomDatabase() {
    abstract fun batchDao(): CachedBatchDao
}
