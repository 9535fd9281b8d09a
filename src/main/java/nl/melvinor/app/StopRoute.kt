/*
 * Stops a route on the server, then stops location tracking and shows the returned snapshot.
 */
package nl.melvinor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun stopRoute(
    ctx: Context,
    token: String,
    routeId: String,
    routeJson: MutableState<JSONObject?>,
    message: MutableState<String?>,
) {
    try {
        val fresh = withContext(Dispatchers.IO) {
            stopRouteSnapshot(token, routeId)
        }
        // Tracking stops only after the server call succeeds; on failure the service keeps running
        // and the old route stays shown.
        LocationTrackingService.stop(ctx)
        routeJson.value = fresh
        message.value = "Route gestopt; GPS en ETA gestopt"
    } catch (exception: Exception) {
        message.value = exception.message
    }
}
