/*
 * Brings the cached route for one service date up to date with the server. A pending
 * acknowledgement is retried first. When nothing usable is cached, a full snapshot is fetched.
 * Otherwise change pages are read from the cursor stored in the route. Access-revocation deletes
 * are applied locally by dropping the matching stops and purging queued writes. Any other change
 * leads to a fresh snapshot. Each cursor advance is committed with a pending-ack marker before
 * syncAck is sent, so an ack that fails is retried on the next call. Network failures come back in
 * Result.lastError.
 */
package nl.melvinor.app.data

import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

object MobileDeltaSync {
    /**
     * route is the JSON kept after the call and is null only when nothing was cached and the
     * snapshot failed. scanned sums the server's per-page counts, and revokedStops counts the
     * stops removed locally.
     */
    data class Result(
        val route: JSONObject?,
        val scanned: Int = 0,
        val revokedStops: Int = 0,
        val refreshedSnapshot: Boolean = false,
        val ackPending: Boolean = false,
        val lastError: String? = null,
    )

    fun syncDay(token: String, db: OfflineStore, serviceDate: String, limit: Int = 250): Result {
        val deviceId = db.get("device_id")
        val raw = db.cachedRoute(serviceDate)
        /**
         * Cached text that does not parse as JSON is treated the same as having no cache.
         */
        val cached = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
        /**
         * Without a device id nothing is sent to the server, and the cached route is returned
         * unchanged.
         */
        if (deviceId.isNullOrBlank()) return Result(cached, lastError = "device not registered for sync acknowledgement")

        /**
         * New changes are not pulled until an earlier unacknowledged cursor is acknowledged. If
         * that fails, the call returns with ackPending set to true.
         */
        db.pendingSyncAck(serviceDate)?.let { pending ->
            val ackError = acknowledge(token, db, serviceDate, deviceId, pending)
            if (ackError != null) return Result(cached, ackPending = true, lastError = ackError)
        }

        /**
         * With no cache the call ends after the snapshot and does not page changes. A missing
         * sync_cursor becomes 0 and is written back into the snapshot.
         */
        val current = cached ?: return try {
            val snapshot = ApiClient.snapshot(token, serviceDate)
            val cursor = snapshot.optLong("sync_cursor", 0)
            snapshot.put("sync_cursor", cursor)
            db.commitRouteWithPendingAck(serviceDate, snapshot.toString(), cursor)
            val error = acknowledge(token, db, serviceDate, deviceId, cursor)
            Result(snapshot, refreshedSnapshot = true, ackPending = error != null, lastError = error)
        } catch (e: Exception) {
            Result(null, lastError = e.message)
        }

        var after = current.optLong("sync_cursor", 0)
        /**
         * Values are clamped, so 0 becomes 1 and 1000 becomes 500.
         */
        val safeLimit = limit.coerceIn(1, 500)
        var scanned = 0
        var revoked = 0
        while (true) {
            val changes = try {
                ApiClient.syncChanges(token, after, safeLimit)
            } catch (e: Exception) {
                return Result(current, scanned, revoked, lastError = e.message)
            }
            val pageScanned = changes.optInt("scanned", 0)
            val nextAfter = changes.optLong("next_after", after)
            // This aborts before anything from the page is stored.
            if (nextAfter < after) return Result(current, scanned, revoked, lastError = "server sync cursor moved backwards")
            scanned += pageScanned
            val items = changes.optJSONArray("items") ?: JSONArray()
            // A page that reports nothing and leaves the cursor unchanged means there are no
            // further changes.
            if (pageScanned == 0 && items.length() == 0 && nextAfter == after) break

            var pageRevoked = 0
            var needsSnapshot = false
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                // The whole page is still walked after needsSnapshot is set, so revocations on the
                // same page are applied before the snapshot.
                if (item.optString("entity_type") == "project_access" && item.optString("operation") == "delete") {
                    val payload = item.optJSONObject("payload") ?: JSONObject()
                    val projectId = payload.optString("project_id")
                    val appointmentId = payload.optString("appointment_id")
                    val removed = removeRevokedStop(current, projectId, appointmentId)
                    if (removed > 0) {
                        pageRevoked += removed
                        revoked += removed
                    }
                    // The purge runs even when no cached stop matched.
                    db.purgeRevokedProjectWrites(projectId, appointmentId)
                } else needsSnapshot = true
            }
            // Persist removed stops while keeping the previous cursor until the page is acknowledged.
            if (pageRevoked > 0) {
                // If the snapshot that follows fails, the stored cursor is still the old one, so
                // this page is fetched again on the next call.
                current.put("sync_cursor", after)
                db.cacheRoute(serviceDate, current.toString(), after)
            }

            if (needsSnapshot) {
                return try {
                    val snapshot = ApiClient.snapshot(token, serviceDate)
                    // A snapshot without its own cursor falls back to the page's nextAfter.
                    val cursor = snapshot.optLong("sync_cursor", nextAfter)
                    snapshot.put("sync_cursor", cursor)
                    db.commitRouteWithPendingAck(serviceDate, snapshot.toString(), cursor)
                    val error = acknowledge(token, db, serviceDate, deviceId, cursor)
                    Result(snapshot, scanned, revoked, refreshedSnapshot = true, ackPending = error != null, lastError = error)
                } catch (e: Exception) {
                    Result(current, scanned, revoked, lastError = e.message)
                }
            }

            current.put("sync_cursor", nextAfter)
            // The route and the pending marker are stored before the ack is sent. That way, an ack
            // that fails here is retried at the start of the next call.
            db.commitRouteWithPendingAck(serviceDate, current.toString(), nextAfter)
            val error = acknowledge(token, db, serviceDate, deviceId, nextAfter)
            if (error != null) return Result(current, scanned, revoked, ackPending = true, lastError = error)
            // A short page, for example 120 items when the limit is 250, means the client has
            // caught up. A cursor that did not advance also stops the loop, so it cannot repeat
            // forever.
            if (pageScanned < safeLimit || nextAfter <= after) break
            after = nextAfter
        }
        return Result(current, scanned, revoked)
    }

    private fun removeRevokedStop(root: JSONObject, projectId: String, appointmentId: String): Int {
        // A route with no stops array removes nothing.
        val original = root.optJSONArray("stops") ?: return 0
        val kept = JSONArray()
        var revoked = 0
        for (index in 0 until original.length()) {
            val stop = original.optJSONObject(index) ?: continue
            // The appointment id takes precedence. For example, appointment "a1" with project "p1"
            // removes only stops whose appointment_id is "a1", even if other stops share "p1".
            // When both ids are blank, nothing matches.
            val matches = when {
                appointmentId.isNotBlank() -> stop.optString("appointment_id") == appointmentId
                projectId.isNotBlank() -> stop.optString("project_id") == projectId
                else -> false
            }
            if (matches) revoked++ else kept.put(stop)
        }
        // The stops array is replaced only when at least one stop was dropped.
        if (revoked > 0) root.put("stops", kept)
        return revoked
    }

    private fun acknowledge(token: String, db: OfflineStore, serviceDate: String, deviceId: String, cursor: Long): String? =
        try {
            // The pending marker is cleared only after syncAck returns. On an exception, its
            // message is returned, or a fixed text when the message is null.
            ApiClient.syncAck(token, deviceId, cursor, cursor)
            db.clearPendingSyncAck(serviceDate)
            null
        } catch (e: Exception) {
            e.message ?: "sync acknowledgement failed"
        }
}
