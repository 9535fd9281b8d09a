/*
 * Keeps the route shown in routeJson current while it is in progress, or completed with the trip
 * home still pending. In the home case it first starts location tracking. It then fetches today's
 * snapshot repeatedly, caches it and publishes it. It stops once the fresh route no longer needs
 * tracking.
 */
package nl.melvinor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

suspend fun pollHomeRoute(
    ctx: Context,
    routeJson: MutableState<JSONObject?>,
    token: String,
    db: OfflineStore
) {
    val current = routeJson.value ?: return
    val route = current.optJSONObject("route") ?: return
    // A JSON null id reads as the text "null", so that value and a blank id both count as no
    // route.
    val routeId = route.optString("id").takeIf { it.isNotBlank() && it != "null" } ?: return
    val status = route.optString("status")
    // For example, completed with home_tracking_available true gives true unless home_eta_status
    // is exactly home.
    val homeTracking = status == "completed"
        && route.optBoolean("home_tracking_available")
        && route.optString("home_eta_status") != "home"
    if (status != "in_progress" && !homeTracking) return
    // Only the home case starts tracking here; an in_progress route does not.
    if (homeTracking) LocationTrackingService.start(ctx, routeId, null)
    // Refresh the route every 15 seconds while it is active; failed fetches are retried on the next tick.
    var firstPoll = true
    while (true) {
        // The first fetch runs at once, and each later one waits 15 seconds.
        if (!firstPoll) delay(15_000)
        // Cancellation is rethrown so the coroutine can stop. Any other exception is swallowed and
        // the loop retries.
        try {
            val fresh = withContext(Dispatchers.IO) { ApiClient.snapshot(token, LocalDate.now().toString()) }
            // Cached under today's date with sync_cursor, which reads as 0 when it is absent.
            withContext(Dispatchers.IO) { db.cacheRoute(LocalDate.now().toString(), fresh.toString(), fresh.optLong("sync_cursor")) }
            routeJson.value = fresh
            val freshRoute = fresh.optJSONObject("route")
            val freshStatus = freshRoute?.optString("status") ?: ""
            val freshNeedsTracking = freshStatus == "in_progress" || (
                freshStatus == "completed"
                    && freshRoute != null
                    && freshRoute.optBoolean("home_tracking_available")
                    && freshRoute.optString("home_eta_status") != "home"
            )
            // Returning ends polling, for example when home_eta_status becomes home.
            if (!freshNeedsTracking) return
        } catch (error: CancellationException) { throw error } catch (_: Exception) {}
        firstPoll = false
    }
}
