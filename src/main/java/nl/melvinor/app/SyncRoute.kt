/*
 * Synchronises local changes with the server, shows the returned day snapshot and resumes tracking
 * when that route is in progress. Tracking starts at the first open stop, or the permission
 * request opens instead when no location grant exists. The planning policy is fetched afterwards,
 * and its preload flag is kept both in state and in the offline store. The final message ranks
 * outbound rejections over retryable outbound failures, revoked stops, sync errors and refresh
 * status.
 */
package nl.melvinor.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal suspend fun syncRoute(
    ctx: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    db: OfflineStore,
    token: String,
    routeJson: MutableState<JSONObject?>,
    preloadNext: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    try {
        val today = LocalDate.now().toString()
        // Sync and snapshot share one IO block; if either throws, the outer catch shows the
        // offline message and the shown route stays as it was.
        val (result, outboundResult, snapshot) = withContext(Dispatchers.IO) {
            syncAndSnapshot(token, db, today)
        }
        routeJson.value = snapshot
        val route = snapshot.optJSONObject("route")
        if (route?.optString("status") == "in_progress") {
            val routeId = route.optString("id")
            val stops = snapshot.optJSONArray("stops")
            var nextAppointmentId: String? = null
            // Picks the first stop whose status is neither completed nor cancelled; a missing
            // status reads as empty and counts as open. For statuses completed, cancelled,
            // planned, the third stop's id is taken. If that stop has no id the loop still stops,
            // so tracking runs without a next appointment.
            if (stops != null) for (index in 0 until stops.length()) {
                val stop = stops.optJSONObject(index) ?: continue
                if (stop.optString("appointment_status") !in setOf("completed", "cancelled")) {
                    // optString yields "null" for a JSON null value
                    nextAppointmentId = stop.optString("appointment_id").takeIf {
                        it.isNotBlank() && it != "null"
                    }
                    break
                }
            }
            if (routeId.isNotBlank()) {
                val fine = ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
                val coarse = ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
                if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
                    permissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.POST_NOTIFICATIONS,
                            Manifest.permission.SEND_SMS,
                        ),
                    )
                } else LocationTrackingService.start(ctx, routeId, nextAppointmentId)
            }
        }
        try {
            val policy = withContext(Dispatchers.IO) { ApiClient.planningPolicy(token) }
            // getBoolean throws when the key is missing, which lands in the catch below, so
            // neither the state nor the stored flag is overwritten.
            preloadNext.value = policy.getBoolean("auto_preload_next")
            db.put("auto_preload_next", preloadNext.value.toString())
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Policy is optional; keep the current preload setting
        }
        // Order matters: with 2 failed outbound actions and some revoked stops, only the rejection
        // message shows.
        message.value = when {
            (outboundResult?.failed ?: 0) > 0 ->
                "Synchronisatieactie geweigerd; controleer de actuele route en probeer daarna opnieuw"
            outboundResult?.retryable == true ->
                "Offline of tijdelijk niet bereikbaar; wijzigingen blijven veilig lokaal opgeslagen"
            result.revokedStops > 0 ->
                "Route bijgewerkt; ingetrokken opdrachtgegevens zijn verwijderd"
            result.lastError != null ->
                "Synchronisatie nog niet compleet: ${result.lastError}"
            result.refreshedSnapshot -> "Route volledig bijgewerkt"
            else -> "Route gesynchroniseerd"
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        message.value = "Offline: lokale route blijft beschikbaar"
    }
}
