/*
 * Marks a route finished on the server, then reloads the route snapshot and, based on its
 * home_tracking_available flag, either restarts location tracking for the trip home or stops
 * tracking. The fresh snapshot goes into routeJsonState, and every outcome is reported through
 * messageState. A failure after the server has accepted the finish is only reported. A retryable
 * failure before that queues the finish in OfflineStore, and any other failure is just reported.
 */
package nl.melvinor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.local.OfflineCapacityException
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

suspend fun finishRoute(
    ctx: Context,
    routeId: String,
    token: String,
    key: String,
    routeJsonState: MutableState<JSONObject?>,
    messageState: MutableState<String?>,
    db: OfflineStore,
) {
    // Separates a failure after the server accepted the finish (snapshot fetch) from a failure of
    // the finish call itself, so the catch never queues a second finish.
    var finished = false
    try {
        withContext(Dispatchers.IO) {
            completeRouteRequest(token, routeId, key)
        }
        finished = true
        val snapshot = withContext(Dispatchers.IO) { fetchFreshSnapshot(token) }
        routeJsonState.value = snapshot
        val route = snapshot.optJSONObject("route")
        // A missing route object or missing flag counts as false, so tracking is stopped.
        val homeAvailable = route?.optBoolean("home_tracking_available") == true
        if (homeAvailable) {
            LocationTrackingService.start(ctx, routeId, null)
            messageState.value = "Route afgerond; terugreis naar huis wordt gevolgd tot de thuis-geofence"
        } else {
            LocationTrackingService.stop(ctx)
            messageState.value = "Route afgerond; geen thuisadres voor terugrittracking"
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being handled like a request
        // failure by the Exception branch below.
        throw cancelled
    } catch (error: Exception) {
        // The server confirmed the finish; the home's route refresh picks up the completed route
        // and starts home tracking from it.
        if (finished) {
            messageState.value = "Route afgerond; terugrittracking start zodra de route is bijgewerkt"
            return
        }
        // Errors that are not retryable are reported without queuing, so the finish is neither
        // sent nor stored.
        if (!ApiClient.shouldQueueForRetry(error)) {
            messageState.value = "Oplevering opgeslagen, maar route kan nog niet worden afgesloten: ${error.message.orEmpty()}"
            return
        }
        // Retryable failure: queue the finish locally so it is sent once a connection is available
        try {
            withContext(Dispatchers.IO) {
                enqueueRouteComplete(db, routeId, key)
            }
            messageState.value = "Route lokaal afgerond; serverafsluiting volgt zodra er verbinding is. Terugrittracking start na bevestigde serverafsluiting."
        } catch (capacity: OfflineCapacityException) {
            // A full queue leaves the finish neither sent nor stored; the default text is used
            // when the exception has no message.
            messageState.value = capacity.message ?: "Offline wachtrij is vol; synchroniseer eerst"
        }
    }
}
