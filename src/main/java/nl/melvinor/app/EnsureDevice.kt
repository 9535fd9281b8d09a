/*
 * Registers this device with the backend if no device id is stored yet. For a non-null employee,
 * it then syncs today's route, flushes queued actions and reports the outcome through the message
 * state. Network work runs on the IO dispatcher, and any exception's message becomes the status
 * text.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.MobileDeltaSync
import nl.melvinor.app.data.SyncEngine
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import nl.melvinor.app.security.SecureTokenStore
import org.json.JSONObject

internal suspend fun ensureDevice(
    employeeId: String?,
    db: OfflineStore,
    token: String,
    secure: SecureTokenStore,
    message: MutableState<String?>,
    routeJson: MutableState<JSONObject?>,
) {
    try {
        withContext(Dispatchers.IO) { ensureDeviceRegistered(db, token, employeeId, secure) }
        if (employeeId == null) {
            // With a null employee, only registration happens and no sync runs.
            message.value = "Beheertoestel geregistreerd"; return
        }
        val day = LocalDate.now().toString()
        val (result, flush) = withContext(Dispatchers.IO) { syncDayAndFlush(token, db, day) }
        // The route is assigned only when non-null, so a failed sync keeps the route already
        // shown.
        result.route?.let { routeJson.value = it }
        // Checks run in priority order: failed flush actions, then revoked stops, then offline.
        // The first match returns, so at most one message is set, and none leaves the message
        // unchanged.
        if ((flush?.failed ?: 0) > 0) {
            message.value = "Synchronisatie geblokkeerd: ${flush?.failed} actie(s) vereisen controle"; return
        }
        if (result.revokedStops > 0) {
            message.value = "Planning bijgewerkt; ingetrokken opdrachtgegevens zijn lokaal verwijderd"; return
        }
        if (result.lastError != null && result.route != null) {
            message.value = "Offline: lokale route blijft beschikbaar"
        }
    } catch (e: Exception) { message.value = e.message }
}

// Registers this device once; the generated device key is kept locally and reused on retries.
private suspend fun ensureDeviceRegistered(
    db: OfflineStore,
    token: String,
    employeeId: String?,
    secure: SecureTokenStore,
) {
    if (db.get("device_id") != null) return
    // Removing the dashes gives a 32-character hex key.
    val key = db.get("device_key") ?: UUID.randomUUID().toString().replace("-", "").also {
        db.put("device_key", it)
    }
    val registration = ApiClient.registerDevice(token, employeeId, key)
    // The device id is stored only after a successful response; if a field is missing, getString
    // throws and the next call registers again.
    db.put("device_id", registration.getString("id"))
    secure.save("device_control", registration.getString("control_token"))
}

private suspend fun syncDayAndFlush(
    token: String,
    db: OfflineStore,
    day: String,
): Pair<MobileDeltaSync.Result, SyncEngine.Result?> {
    var result = MobileDeltaSync.syncDay(token, db, day)
    // Flush runs only after a clean sync. If it sent at least one action (say sent=2), the day is
    // synced again to reflect them; with sent=0 or no flush, one sync is done.
    val flush = if (result.lastError == null) SyncEngine.flush(token, db) else null
    if ((flush?.sent ?: 0) > 0) result = MobileDeltaSync.syncDay(token, db, day)
    return result to flush
}
