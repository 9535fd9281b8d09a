/*
 * Keeps the app's offline state in one SQLite database and two file directories: a key-value
 * table, an outgoing sync queue, a route cache keyed by service date, media files waiting to
 * upload, and cached completion previews. Writers add rows through enqueue or enqueueBatch, which
 * cap pending plus failed rows at MAX_QUEUE_ITEMS and check media files against per-file and total
 * byte limits. A sync loop reads pending rows oldest first and reports each one with markDone or
 * markFailed, which also keep the matching "sync_error:" key-value entry in step. Route payloads
 * and their "sync_ack_pending:" markers are written in one transaction. Purge and cleanup helpers
 * remove queue rows, key-value acks and files that are stale or belong to revoked projects.
 */
package nl.melvinor.app.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * One helper instance owns "melvinor-offline.db", and onCreate builds all three tables on first
 * open.
 */
class OfflineStore(context: Context) : SQLiteOpenHelper(context, "melvinor-offline.db", null, 1) {
    /**
     * The application context is kept so that holding the store does not retain the Context passed
     * in.
     */
    private val appContext = context.applicationContext

    /**
     * This getter is recomputed on every access and never creates the directory, so callers must
     * handle listFiles returning null when it is missing.
     */
    private val pendingMediaDir: File
        get() = File(appContext.filesDir, "pending-media")

    fun completionPreviewFile(mediaId: String): File {
        // Every character other than ASCII letters, digits and hyphen becomes "_", for example
        // "a/b.c" becomes "a_b_c", so the id cannot add path separators. Only an empty id is still
        // blank after the replacement, and it throws.
        val safe = mediaId.replace(Regex("[^A-Za-z0-9-]"), "_").ifBlank { throw IllegalArgumentException("media id missing") }
        val dir = File(appContext.cacheDir, "completion-previews").apply { mkdirs() }
        return File(dir, "$safe.jpg")
    }

    fun pruneCompletionPreviews(maxFiles: Int = 120, maxBytes: Long = 30L * 1024 * 1024) {
        // Files are sorted newest first, so the most recently modified previews are the ones kept.
        val files = File(appContext.cacheDir, "completion-previews").listFiles()?.filter { it.isFile }.orEmpty()
            .sortedByDescending { it.lastModified() }
        var count = 0
        var bytes = 0L
        files.forEach { file ->
            val nextBytes = bytes + file.length().coerceAtLeast(0L)
            // A file is deleted if keeping it would exceed either limit. Deleted files do not add
            // to the totals, so a smaller older file can still be kept. Example with limits 2
            // files and 10 bytes and newest-first sizes 4, 7, 3: the 4 is kept, the 7 is deleted
            // because the total would be 11, and the 3 is kept for a total of 7.
            if (count >= maxFiles || nextBytes > maxBytes) file.delete()
            else {
                count++
                bytes = nextBytes
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The queue's state column defaults to 'pending', and created_at holds epoch milliseconds.
        // Readers order by created_at and then rowid.
        db.execSQL("CREATE TABLE kv(k TEXT PRIMARY KEY,v TEXT NOT NULL)")
        db.execSQL("CREATE TABLE sync_queue(id TEXT PRIMARY KEY,kind TEXT NOT NULL,payload TEXT NOT NULL,state TEXT NOT NULL DEFAULT 'pending',created_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE route_cache(service_date TEXT PRIMARY KEY,payload TEXT NOT NULL,sync_cursor INTEGER NOT NULL DEFAULT 0,updated_at INTEGER NOT NULL)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    /**
     * This is an upsert: an existing key has its value replaced, not duplicated.
     */
    fun put(key: String, value: String) = writableDatabase.execSQL("INSERT INTO kv(k,v) VALUES(?,?) ON CONFLICT(k) DO UPDATE SET v=excluded.v", arrayOf(key, value))
    fun get(key: String): String? = readableDatabase.rawQuery("SELECT v FROM kv WHERE k=?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }
    fun remove(key: String) = writableDatabase.execSQL("DELETE FROM kv WHERE k=?", arrayOf(key))

    /**
     * Failed rows count as well as pending ones, so they keep using queue capacity until markDone
     * or a purge removes them. The overload that takes a database lets enqueue count inside its
     * own transaction.
     */
    private fun queueCount(db: SQLiteDatabase): Int = db.rawQuery("SELECT count(*) FROM sync_queue WHERE state IN ('pending','failed')", null).use { it.moveToFirst(); it.getInt(0) }
    fun queueCount(): Int = queueCount(readableDatabase)
    /**
     * A negative request returns false. With 499 rows queued, a request for 1 gives 500 <= 500 and
     * returns true, while a request for 2 returns false.
     */
    fun hasQueueCapacity(additionalItems: Int = 1): Boolean = additionalItems >= 0 && queueCount() + additionalItems <= MAX_QUEUE_ITEMS

    /**
     * The sum covers every regular file, including hidden recovery and normalization files. A
     * missing directory counts as 0.
     */
    fun pendingMediaBytes(): Long =
        pendingMediaDir.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    private fun recoveryBackupCount(): Int =
        pendingMediaDir.listFiles()?.count { it.isFile && it.name.startsWith(".") && it.name.contains(".original-") } ?: 0

    fun storageStats(): OfflineStorageStats = OfflineStorageStats(
        queueItems = queueCount(),
        queueLimit = MAX_QUEUE_ITEMS,
        mediaBytes = pendingMediaBytes(),
        mediaLimitBytes = MAX_PENDING_MEDIA_BYTES,
        recoveryBackupCount()
    )

    /**
     * The reserve must lie within 0..MAX_PENDING_MEDIA_BYTES and the queue must be strictly below
     * its limit. Example: with 96 MB in use and the default 5 MB reserve, 101 MB exceeds 100 MB,
     * so the result is false.
     */
    fun canAcceptMediaCapture(reserveBytes: Long = MAX_MEDIA_FILE_BYTES): Boolean =
        reserveBytes in 0..MAX_PENDING_MEDIA_BYTES && queueCount() < MAX_QUEUE_ITEMS && pendingMediaBytes() + reserveBytes <= MAX_PENDING_MEDIA_BYTES

    fun storageSummary(): String {
        val stats = storageStats()
        // Integer division truncates, so 1.9 MB is shown as 1.
        return "queue ${stats.queueItems}/${stats.queueLimit} · media ${stats.mediaBytes / 1024 / 1024}/${stats.mediaLimitBytes / 1024 / 1024} MB"
    }

    /**
     * Returns how many files were deleted. Empty files older than 10 minutes and hidden
     * ".normalized-" files older than 1 hour are removed.
     */
    fun cleanupAbandonedMedia(nowMs: Long = System.currentTimeMillis()): Int {
        val directory = pendingMediaDir
        if (!directory.exists() || !directory.isDirectory) return 0
        val canonicalDirectory = directory.canonicalFile
        return directory.listFiles().orEmpty().count { file ->
            if (!file.isFile) return@count false
            val canonical = try { file.canonicalFile } catch (e: Exception) { return@count false }
            // Only files whose resolved path sits directly in the pending directory are
            // considered, so a link that resolves elsewhere is skipped.
            if (canonical.parentFile != canonicalDirectory) return@count false
            // Age is clamped at 0, so a timestamp later than nowMs counts as brand new.
            val age = (nowMs - canonical.lastModified()).coerceAtLeast(0L)
            val abandonedZeroByte = canonical.length() == 0L && age >= 10L * 60L * 1000L
            val abandonedNormalization = canonical.name.startsWith(".") && canonical.name.contains(".normalized-") &&
                age >= 60L * 60L * 1000L
            (abandonedZeroByte || abandonedNormalization) && canonical.delete()
        }
    }

    /**
     * Only "media" rows are checked. The path must resolve directly inside pendingMediaDir, point
     * to a non-empty file of at most 5 MB, and the directory total must not already exceed the
     * limit. The messages are user-facing Dutch text thrown as OfflineCapacityException.
     */
    private fun validateMediaPayload(kind: String, payload: JSONObject) {
        if (kind != "media") return
        val pathText = payload.optString("path").takeIf { it.isNotBlank() }
            ?: throw OfflineCapacityException("Media-opslag geweigerd: lokaal bestand ontbreekt")
        val canonicalDirectory = pendingMediaDir.canonicalFile
        val canonicalFile = File(pathText).canonicalFile
        if (canonicalFile.parentFile != canonicalDirectory) throw OfflineCapacityException("Media-opslag geweigerd: ongeldig lokaal pad")
        if (!canonicalFile.exists() || !canonicalFile.isFile || canonicalFile.length() <= 0L) {
            throw OfflineCapacityException("Media-opslag geweigerd: lokaal bestand ontbreekt")
        }
        if (canonicalFile.length() > MAX_MEDIA_FILE_BYTES) throw OfflineCapacityException("Foto is groter dan 5 MB en kan niet veilig worden gesynchroniseerd")
        if (pendingMediaBytes() > MAX_PENDING_MEDIA_BYTES) throw OfflineCapacityException("Offline media-opslag is vol; synchroniseer eerst voordat je nieuwe foto's maakt")
    }

    fun enqueue(kind: String, payload: JSONObject): String {
        val db = writableDatabase
        // File checks run before the transaction begins, so a rejected payload never opens one.
        validateMediaPayload(kind, payload)
        db.beginTransaction()
        try {
            // The capacity check and the insert share one transaction, so the count cannot change
            // between them on this connection.
            if (queueCount(db) >= MAX_QUEUE_ITEMS) throw OfflineCapacityException("Offline wachtrij is vol; synchroniseer eerst voordat je nieuwe wijzigingen opslaat")
            val id = UUID.randomUUID().toString()
            db.execSQL("INSERT INTO sync_queue(id,kind,payload,created_at) VALUES(?,?,?,?)", arrayOf<Any>(id, kind, payload.toString(), System.currentTimeMillis()))
            db.setTransactionSuccessful()
            return id
        } finally { db.endTransaction() }
    }

    fun enqueueBatch(items: List<Pair<String, JSONObject>>): List<String> {
        if (items.isEmpty()) return emptyList()
        // Every item is validated before anything is written, so one bad media item rejects the
        // whole batch.
        items.forEach { (kind, payload) -> validateMediaPayload(kind, payload) }
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Capacity is checked for the whole batch at once, so either every row is inserted or
            // none is.
            if (queueCount(db) + items.size > MAX_QUEUE_ITEMS) {
                throw OfflineCapacityException("Offline wachtrij heeft onvoldoende ruimte voor deze oplevering; synchroniseer eerst")
            }
            val now = System.currentTimeMillis()
            val ids = ArrayList<String>(items.size)
            items.forEachIndexed { index, (kind, payload) ->
                val id = UUID.randomUUID().toString()
                // Adding the index gives distinct, rising timestamps that keep the list order.
                // Three items at time t get t, t+1 and t+2.
                db.execSQL("INSERT INTO sync_queue(id,kind,payload,created_at) VALUES(?,?,?,?)", arrayOf<Any>(id, kind, payload.toString(), now + index))
                ids.add(id)
            }
            db.setTransactionSuccessful()
            return ids
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Only 'pending' rows are returned, so failed rows wait for retryFailed. The limit is bound as
     * a string parameter.
     */
    fun pending(limit: Int = 50): List<PendingItem> = readableDatabase.rawQuery("SELECT id,kind,payload FROM sync_queue WHERE state='pending' ORDER BY created_at,rowid LIMIT ?", arrayOf(limit.toString())).use { c -> buildList { while (c.moveToNext()) add(PendingItem(c.getString(0), c.getString(1), c.getString(2))) } }

    /** Pending and failed items, oldest first. */
    fun queued(): List<PendingItem> = readableDatabase.rawQuery("SELECT id,kind,payload FROM sync_queue WHERE state IN ('pending','failed') ORDER BY created_at,rowid", null).use { c -> buildList { while (c.moveToNext()) add(PendingItem(c.getString(0), c.getString(1), c.getString(2))) } }
    fun markDone(id: String) {
        // The row is deleted rather than marked done, and its error text is dropped with it.
        writableDatabase.execSQL("DELETE FROM sync_queue WHERE id=?", arrayOf(id))
        remove("sync_error:$id")
    }

    fun markFailed(id: String, reason: String) {
        writableDatabase.execSQL("UPDATE sync_queue SET state='failed' WHERE id=?", arrayOf(id))
        // Only the first 160 characters of the reason are stored.
        put("sync_error:$id", reason.take(160))
    }

    fun failedCount(): Int = readableDatabase.rawQuery("SELECT count(*) FROM sync_queue WHERE state='failed'", null).use { it.moveToFirst(); it.getInt(0) }
    fun retryFailed() {
        // The ids are read before the update so that their error entries can be removed
        // afterwards.
        val ids = readableDatabase.rawQuery("SELECT id FROM sync_queue WHERE state='failed' ORDER BY created_at,rowid", null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        if (ids.isEmpty()) return
        writableDatabase.execSQL("UPDATE sync_queue SET state='pending' WHERE state='failed'")
        ids.forEach { remove("sync_error:$it") }
    }

    fun clearPendingCompletion(clientCompletionId: String) {
        // Completion and work_event rows keep the id at different nesting levels. Media rows are
        // left in place, and payloads that fail to parse are skipped.
        queued().forEach { item -> try {
            val payload = JSONObject(item.payload)
            val matches = when (item.kind) {
                "completion" -> payload.optJSONObject("completion")?.optString("client_completion_id") == clientCompletionId
                "work_event" -> payload.optJSONObject("payload")?.optString("client_completion_id") == clientCompletionId
                else -> false
            }
            if (matches) markDone(item.id)
        } catch (e: Exception) { } }
    }

    fun hasPendingMediaForCompletion(clientCompletionId: String): Boolean = queued().any { item ->
        item.kind == "media" && try { JSONObject(item.payload).optString("client_completion_id") == clientCompletionId } catch (e: Exception) { false }
    }
    fun pendingCount(): Int = readableDatabase.rawQuery("SELECT count(*) FROM sync_queue WHERE state='pending'", null).use { it.moveToFirst(); it.getInt(0) }
    fun cacheRoute(serviceDate: String, payload: String, cursor: Long) = writableDatabase.execSQL("INSERT INTO route_cache(service_date,payload,sync_cursor,updated_at) VALUES(?,?,?,?) ON CONFLICT(service_date) DO UPDATE SET payload=excluded.payload,sync_cursor=excluded.sync_cursor,updated_at=excluded.updated_at", arrayOf<Any>(serviceDate, payload, cursor, System.currentTimeMillis()))

    /**
     * The route and its pending-ack cursor are written together or not at all, so a stored route
     * always has its marker.
     */
    fun commitRouteWithPendingAck(serviceDate: String, payload: String, cursor: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("INSERT INTO route_cache(service_date,payload,sync_cursor,updated_at) VALUES(?,?,?,?) ON CONFLICT(service_date) DO UPDATE SET payload=excluded.payload,sync_cursor=excluded.sync_cursor,updated_at=excluded.updated_at", arrayOf<Any>(serviceDate, payload, cursor, System.currentTimeMillis()))
            db.execSQL("INSERT INTO kv(k,v) VALUES(?,?) ON CONFLICT(k) DO UPDATE SET v=excluded.v", arrayOf("sync_ack_pending:$serviceDate", cursor.toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Returns null when the marker is missing or its value is not a number.
     */
    fun pendingSyncAck(serviceDate: String): Long? = get("sync_ack_pending:$serviceDate")?.toLongOrNull()

    fun clearPendingSyncAck(serviceDate: String) = remove("sync_ack_pending:$serviceDate")

    /** Removes queued writes that belong to a revoked project or appointment. */
    fun purgeRevokedProjectWrites(projectId: String, appointmentId: String? = null) {
        // With no project id and no appointment id, nothing is purged.
        if (projectId.isBlank() && appointmentId.isNullOrBlank()) return
        queued().forEach { item -> try {
            val payload = JSONObject(item.payload)
            val matches = when (item.kind) {
                "work_event" -> payload.optString("project_id") == projectId ||
                    (!appointmentId.isNullOrBlank() && payload.optString("appointment_id") == appointmentId)
                "completion", "media" -> payload.optString("project_id") == projectId
                else -> false
            }
            if (matches) {
                // The queued media file is deleted from its stored path, and the result of the
                // delete is ignored.
                if (item.kind == "media") payload.optString("path").takeIf { it.isNotBlank() }?.let { File(it).delete() }
                if (item.kind == "completion") {
                    val clientCompletionId = payload.optJSONObject("completion")?.optString("client_completion_id")
                    if (!clientCompletionId.isNullOrBlank()) remove("completion_media_ack:$clientCompletionId")
                }
                markDone(item.id)
                // The "media_ack:" entry is keyed by queue row id, not by completion id.
                remove("media_ack:${item.id}")
            }
        } catch (e: Exception) { } }
    }

    fun cachedRoute(serviceDate: String): String? = readableDatabase.rawQuery("SELECT payload FROM route_cache WHERE service_date=?", arrayOf(serviceDate)).use { if (it.moveToFirst()) it.getString(0) else null }

    fun clearOperationalData() {
        writableDatabase.execSQL("DELETE FROM sync_queue")
        writableDatabase.execSQL("DELETE FROM route_cache")
        // Every key-value entry except device_key is removed, including error texts and ack
        // markers. Files on disk are left alone.
        writableDatabase.execSQL("DELETE FROM kv WHERE k NOT IN ('device_key')")
    }

    companion object {
        const val MAX_QUEUE_ITEMS = 500
        /**
         * 5 MiB, which is 5,242,880 bytes per media file.
         */
        const val MAX_MEDIA_FILE_BYTES = 5L * 1024L * 1024L
        const val SIGNATURE_RESERVE_BYTES = 1024L * 1024L
        /**
         * 100 MiB in total for the pending-media directory.
         */
        const val MAX_PENDING_MEDIA_BYTES = 100L * 1024L * 1024L
    }
}
