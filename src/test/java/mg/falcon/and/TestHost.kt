package mg.falcon.and

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import org.robolectric.Shadows.shadowOf

/** Polls until condition holds, failing after timeoutMs. */
internal fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out after $timeoutMs ms" }
        Thread.sleep(50)
    }
}

/** The host app's part: its package gets a versionName, then Falcon starts against trackUrl. */
internal fun startFalcon(app: Application, trackUrl: String, appKey: String = "test-key"): Falcon {
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0"
    val options = FalconOptions.Builder().appKey(appKey).environment(Environment.SANDBOX).trackUrl(trackUrl).build()
    return Falcon(app, options)
}

/** Rows of the Room table event as (retry_reason, retry_attempts), none before Room made it. */
internal fun cachedRows(app: Application): List<Pair<String?, Int>> {
    val path = app.getDatabasePath("falcon_db")
    if (!path.exists()) return emptyList()
    SQLiteDatabase.openDatabase(path.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        val query = try {
            db.rawQuery("SELECT retry_reason, retry_attempts FROM event", null)
        } catch (e: SQLiteException) {
            return emptyList()
        }
        query.use { cursor ->
            return generateSequence { if (cursor.moveToNext()) cursor.getString(0) to cursor.getInt(1) else null }.toList()
        }
    }
}
