/*
 * Starts a route on the server, shows the fresh day snapshot, then either starts location tracking
 * or asks for the location, notification and SMS permissions. Network work runs on the IO
 * dispatcher, while the state updates and the permission launch run in the caller's context. Any
 * failure leaves tracking untouched and shows the exception text instead.
 */
package nl.melvinor.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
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
        // The snapshot is stored before the permission check, so the screen shows the started
        // route even when tracking has to wait for a grant.
        routeJson.value = withContext(Dispatchers.IO) {
            startRouteSnapshot(token, routeId)
        }
        // Either location grant is enough to track. Without one, launch only opens the request
        // and the launcher's answer starts tracking once location is allowed.
        val located = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
        if (!located) permissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.SEND_SMS,
            ),
        ) else LocationTrackingService.start(ctx, routeId, nextAppointmentId)
        message.value = if (located) "Route bezig; GPS en ETA actief" else "Route bezig; GPS en ETA starten zodra locatie is toegestaan"
    } catch (exception: Exception) {
        message.value = exception.message
    }
}
