/*
 * Drains the offline sync queue from OfflineStore to the server one operation at a time, in the
 * order db.pending returns them, and stops at the first problem. flush refuses to run while any
 * operation is marked failed; otherwise it sends each operation to an ApiClient call chosen by its
 * kind, then marks it done. Media operations upload the file, check the server checksum against a
 * local SHA-256, require a server acknowledgement, and record that acknowledgement under a
 * per-operation key so a retry skips the upload. They then may copy the file into a preview cache
 * and delete the local file. Each error either leaves the operation pending for retry or marks it
 * failed, and a failed operation blocks later flushes.
 */
package nl.melvinor.app.data

import java.io.File
import java.security.MessageDigest

import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

object SyncEngine {
    /**
     * Marks local conditions that should leave the operation pending instead of failing it;
     * flush's catch treats it as retryable.
     */
    private class RetryableLocalSyncException(message: String) : IllegalStateException(message)

    /**
     * Outcome of one flush: blocked means a failed operation needs review and later flushes stop,
     * retryable means the current operation stayed pending.
     */
    data class Result(
        val sent: Int,
        val remaining: Int,
        val failed: Int = 0,
        val blocked: Boolean = false,
        val retryable: Boolean = false,
        val lastError: String? = null,
    )

    /**
     * Builds the short reason stored with a failed operation: the status code for HTTP errors,
     * otherwise the message or class name, capped at 120 characters.
     */
    private fun safeFailureReason(error: Throwable): String = when (error) {
        is ApiClient.ApiHttpException -> "HTTP ${error.statusCode}"
        else -> error.message?.take(120) ?: error.javaClass.simpleName.take(120)
    }

    /**
     * Streams the file through SHA-256 in buffer-sized chunks and returns two lowercase hex digits
     * per digest byte, so a byte 0x0a becomes "0a".
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; a zero read also ends the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Copies acknowledged media into the completion preview cache via a temporary
     * file, then prunes the cache. Returns whether a preview copy is available.
     */
    private fun cacheLocalMediaForPreview(
        db: OfflineStore,
        mediaId: String,
        file: File,
    ): Boolean {
        if (!file.isFile || file.length() <= 0L) return false
        val destination = try {
            db.completionPreviewFile(mediaId)
        } catch (_: Exception) {
            return false
        }
        // An existing non-empty preview is reused, so a retried operation does not copy again.
        if (destination.isFile && destination.length() > 0L) return true
        // The copy goes to a hidden temp file in the same directory, so a partial copy never sits
        // under the destination name; nanoTime keeps temp names apart.
        val temp = File(destination.parentFile, ".${destination.name}.${System.nanoTime()}.tmp")
        return try {
            file.inputStream().use { input ->
                temp.outputStream().buffered().use { output -> input.copyTo(output) }
            }
            if (temp.length() <= 0L) return false
            // The destination can only exist here as an empty file or a non-file, and it is
            // removed so renameTo can take its name.
            if (destination.exists()) destination.delete()
            temp.renameTo(destination).also { renamed ->
                if (renamed) db.pruneCompletionPreviews()
            }
        } catch (_: Exception) {
            false
        } finally {
            // Runs on every path; after a successful rename the temp no longer exists.
            if (temp.exists()) temp.delete()
        }
    }

    fun flush(token: String, db: OfflineStore, limit: Int = 50): Result {
        val failedBefore = db.failedCount()
        // Checked before anything is sent, so later operations never overtake one that needs
        // review.
        if (failedBefore > 0) {
            return Result(
                sent = 0,
                remaining = db.pendingCount(),
                failed = failedBefore,
                blocked = true,
                lastError = "$failedBefore synchronisatieactie(s) vereisen controle",
            )
        }

        var sent = 0
        // forEach is inline, so each return inside the lambda exits flush itself; at most limit
        // operations are processed.
        db.pending(limit).forEach { op ->
            var mediaAckKey: String? = null
            try {
                val payload = JSONObject(op.payload)
                when (op.kind) {
                    "work_event" -> ApiClient.workEvent(token, payload)
                    "completion" -> {
                        val completionPayload = payload.getJSONObject("completion")
                        ApiClient.submitCompletion(
                            token,
                            payload.getString("project_id"),
                            completionPayload,
                        )
                        // Once the completion is accepted, the media acknowledgement stored for
                        // its completion id is removed.
                        completionPayload.optString("client_completion_id")
                            .takeIf { it.isNotBlank() }
                            ?.let { db.remove("completion_media_ack:$it") }
                    }
                    "route_complete" -> ApiClient.completeRoute(token, payload.getString("route_day_id"), payload.getString("idempotency_key"))
                    "media" -> {
                        val file = File(payload.getString("path"))
                        val acknowledgementKey = "media_ack:${op.id}"
                        mediaAckKey = acknowledgementKey
                        // A stored acknowledgement means an earlier attempt uploaded and was
                        // acknowledged but failed afterwards, so only caching and deletion repeat.
                        val storedAck = db.get(acknowledgementKey)
                        // Stays null when the stored acknowledgement cannot be parsed or lacks
                        // media_id; preview caching is then skipped.
                        var mediaId: String? = storedAck
                            ?.let { runCatching { JSONObject(it).optString("media_id") }.getOrNull() }
                            ?.takeIf { it.isNotBlank() }
                        if (storedAck == null) {
                            // Without an acknowledgement a missing file cannot be recovered by
                            // retrying, so this plain exception marks the operation failed.
                            if (!file.exists() || file.length() <= 0L) {
                                throw IllegalStateException("media file missing before server acknowledgement")
                            }
                            val deviceId = db.get("device_id")
                                ?: throw RetryableLocalSyncException("device not registered for media acknowledgement")
                            val localHash = sha256(file)
                            val uploaded = ApiClient.uploadProjectMedia(
                                token,
                                payload.getString("project_id"),
                                payload.getString("media_kind"),
                                file,
                            )
                            mediaId = uploaded.getString("id")
                            if (uploaded.getString("sha256").lowercase() != localHash.lowercase()) {
                                throw IllegalStateException("media checksum mismatch after upload")
                            }
                            val acknowledgement = ApiClient.mediaAck(token, mediaId, deviceId, localHash)
                            if (!acknowledgement.optBoolean("safe_to_delete_local", false)) {
                                throw IllegalStateException("media server acknowledgement missing")
                            }
                            val storedAcknowledgement = JSONObject()
                                .put("media_id", mediaId)
                                .put("sha256", localHash)
                                .put("acknowledged_at", acknowledgement.optString("acknowledged_at"))
                            // Saved before the local file is deleted, so a later failure resumes
                            // without uploading again.
                            db.put(acknowledgementKey, storedAcknowledgement.toString())
                            // Also saved under the completion id, which the completion operation
                            // later removes.
                            payload.optString("client_completion_id")
                                .takeIf { it.isNotBlank() }
                                ?.let { db.put("completion_media_ack:$it", storedAcknowledgement.toString()) }
                        }
                        if (payload.optString("media_kind") in setOf("before", "during", "after")) {
                            // A failed preview copy returns false and does not stop the operation.
                            mediaId?.let { cacheLocalMediaForPreview(db, it, file) }
                        }
                        // Deleting the local file only after acknowledgement; a failed delete
                        // keeps the operation pending with its acknowledgement.
                        if (file.exists() && !file.delete()) {
                            throw RetryableLocalSyncException("media local cleanup failed after acknowledgement")
                        }
                    }
                    else -> {
                        // Unknown kinds are marked failed and flush stops blocked without reaching
                        // markDone.
                        db.markFailed(op.id, "unsupported sync item")
                        return Result(
                            sent = sent,
                            remaining = db.pendingCount(),
                            failed = db.failedCount(),
                            blocked = true,
                            lastError = "Onbekend synchronisatietype vereist controle",
                        )
                    }
                }
                db.markDone(op.id)
                // The acknowledgement key is removed only after markDone, and removal errors are
                // ignored since the operation is already done.
                mediaAckKey?.let { runCatching { db.remove(it) } }
                sent += 1
            } catch (error: Exception) {
                return if (error is RetryableLocalSyncException || ApiClient.shouldQueueForRetry(error)) {
                    Result(
                        sent = sent,
                        remaining = db.pendingCount(),
                        failed = db.failedCount(),
                        retryable = true,
                        lastError = error.message,
                    )
                } else {
                    // Non-retryable errors mark the operation failed, which makes every later
                    // flush return blocked at the initial failed-count check.
                    db.markFailed(op.id, safeFailureReason(error))
                    Result(
                        sent = sent,
                        remaining = db.pendingCount(),
                        failed = db.failedCount(),
                        blocked = true,
                        lastError = error.message,
                    )
                }
            }
        }
        // Reached when every fetched operation was sent; remaining stays above zero when more than
        // limit were pending.
        return Result(sent = sent, remaining = db.pendingCount(), failed = db.failedCount())
    }
}
