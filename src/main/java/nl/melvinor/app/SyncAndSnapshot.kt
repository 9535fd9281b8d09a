/*
 * Runs one blocking sync round for a planning date: pull day deltas, reset failed outbound items,
 * flush the outbound queue only if the pull succeeded, pull again if anything was sent, then fetch
 * and cache the full snapshot.
 */
package nl.melvinor.app

import nl.melvinor.app.data.MobileDeltaSync
import nl.melvinor.app.data.SyncEngine
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

fun syncAndSnapshot(
    token: String,
    db: OfflineStore,
    planningDate: String,
): Triple<MobileDeltaSync.Result, SyncEngine.Result?, JSONObject> {
    val pull = MobileDeltaSync.syncDay(token, db, planningDate)
    if (db.failedCount() > 0) {
        db.retryFailed()
    }
    // When the pull reports an error the flush is skipped, so the returned SyncEngine result is
    // null.
    val outboundAttempted = pull.lastError == null
    val flush = if (outboundAttempted) SyncEngine.flush(token, db) else null
    // Pull again when changes were sent so the local state reflects the server
    val afterFlush = if ((flush?.sent ?: 0) > 0) MobileDeltaSync.syncDay(token, db, planningDate) else pull
    val snapshot = ApiClient.snapshot(token, planningDate)
    // optLong gives 0 when the snapshot has no sync_cursor.
    db.cacheRoute(planningDate, snapshot.toString(), snapshot.optLong("sync_cursor"))
    return Triple(afterFlush, flush, snapshot)
}
