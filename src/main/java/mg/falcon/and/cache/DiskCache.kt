/*
 * Stores event batches in a Room database and small settings in private shared preferences.
 * Construction starts an IO coroutine that builds the database and moves any batches still kept
 * under "batch_"-prefixed preference keys into Room. It then deletes those keys and completes
 * dbDeferred. Every batch method suspends on that deferred, so none of them reaches the database
 * before the move has run. The settings accessors read and write preferences directly and never
 * wait.
 */
package mg.falcon.and.cache

import android.content.Context
import android.util.Log
import androidx.room.Room
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mg.falcon.and.event.FalconParam
import mg.falcon.and.utils.Compressor

internal class DiskCache(context: Context) {

    private val sharedPrefs =
        context.getSharedPreferences("falcon_cache", Context.MODE_PRIVATE)

    private lateinit var db: FalconDb

    private val gson = Gson()

    private val userParamsKey = "user_params"
    private val falconIdKey = "falcon_id"
    private val lastBatchIdKey = "last_batch_id"
    private val installTimeKey = "install_time"

    private val batchKeyPrefix = "batch_"

    /**
     * Completed only after the database is built and the move is done, so a batch call made right
     * after construction waits here instead of reading the lateinit db before it is set.
     */
    private val dbDeferred = CompletableDeferred<FalconDb>()

    init {
        CoroutineScope(Dispatchers.IO).launch {

            db = Room.databaseBuilder(
                context, FalconDb::class.java, "falcon_db"
            ).build()

            // If there are some batches in shared pref, move them to room db
            val batches = batchesFromSharedPref().toTypedArray()
            if (batches.isNotEmpty()) {
                db.batchDao().insertAll(*batches)
                // Remove storage in shared pref
                with (sharedPrefs.edit()) {
                    batches.forEach {
                        this.remove("$batchKeyPrefix${it.id}")
                    }
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the deferred is completed without waiting for the disk write.
                    apply()
                }
            }

            dbDeferred.complete(db)
        }
    }

    suspend fun putBatch(batch: CachedBatch) {
        dbDeferred.await().batchDao().insertAll(batch)
    }

    suspend fun loadLastBatches(limit: Int): List<CachedBatch> {
        return dbDeferred.await().batchDao().loadLast(limit)
    }

    suspend fun removeRange(start: Long, end: Long) {
        dbDeferred.await().batchDao().deleteRange(start, end)
    }

    suspend fun remove(ids: Set<Long>) {
        dbDeferred.await().batchDao().delete(ids)
    }

    suspend fun remove(id: Long) {
        dbDeferred.await().batchDao().delete(id)
    }

    suspend fun incrementRetryAttempts(ids: Set<Long>) {
        dbDeferred.await().batchDao().incrementRetryAttempts(ids)
    }

    suspend fun updateRetryReason(id: Long, reason: String) {
        dbDeferred.await().batchDao().updateRetryReason(id, reason)
    }

    /**
     * Turns each preference entry whose key starts with batch_ into a CachedBatch. The id is the
     * key without the prefix, so batch_42 becomes 42. The date is the current day in UTC as
     * yyyy-MM-dd, for example 2020-01-31. The stored value's string form is compressed with Base64
     * as content. The last two constructor arguments are fixed at 1 and "migrate".
     */
    private fun batchesFromSharedPref(): List<CachedBatch> {
        return sharedPrefs.all.onEach { Log.v("DISK_CACHE", "${it.key}") }
            .filterKeys { it.startsWith(batchKeyPrefix) }
            .map {
                val id = it.key.replace(batchKeyPrefix, "").toLong()
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val date = sdf.format(Date().time)
                val content = Compressor.compressWithBase64(it.value.toString())
                CachedBatch(id, date, content, 1, "migrate")
            }
    }

    fun setUserParams(params: List<FalconParam>) {
        val json = gson.toJson(params)
        sharedPrefs.edit().putString(userParamsKey, json).apply()
    }

    fun getUserParams(): ArrayList<FalconParam> {
        // Decodes the stored JSON as a list of FalconParam, or returns a new empty list when
        // nothing was saved.
        return sharedPrefs.getString(userParamsKey, null)?.let {
            gson.fromJson(
                it,
                TypeToken.getParameterized(
                    List::class.java,
                    FalconParam::class.java
                ).type
            )
        } ?: arrayListOf()
    }

    fun setFalconId(id: String) {
        sharedPrefs.edit().putString(falconIdKey, id).apply()
    }

    fun getFalconId(): String? = sharedPrefs.getString(falconIdKey, null)

    fun setLastBatchId(id: Long) {
        sharedPrefs.edit().putLong(lastBatchIdKey, id).apply()
    }

    /**
     * Gives 1 when no id has been stored yet.
     */
    fun getLastBatchId(): Long = sharedPrefs.getLong(lastBatchIdKey, 1L)

    fun setInstallTime(time: Long) {
        sharedPrefs.edit().putLong(installTimeKey, time).apply()
    }

    /**
     * Gives 0 when no install time has been saved.
     */
    fun getInstallTime(): Long = sharedPrefs.getLong(installTimeKey, 0)

    suspend fun cachedBatchCount(): Int {
        return dbDeferred.await().batchDao().count()
    }

}
