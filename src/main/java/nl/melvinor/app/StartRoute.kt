package nl.melvinor.app

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun startRoute(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    ctx: Context,
    routeId: String,
    nextAppointmentId: String?,
    token: String,
    routeJson: MutableState<JSONObject?>,
    message: MutableState<String?>,
) {
    try {
        routeJson.value = withContext(Dispatchers.IO) {
            startRouteSnapshot(token, routeId)
        }
        // launch only opens the request. Tracking starts on the next line before any answer
        // arrives.
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.SEND_SMS,
            ),
        )
        LocationTrackingService.start(ctx, routeId, nextAppointmentId)
        message.value = "Route bezig; GPS en ETA actief"
    } catch (exception: Exception) {
        // A failed start leaves routeJson unchanged. The message is null if the exception carries
        // none.
        message.value = exception.message
    }
}
