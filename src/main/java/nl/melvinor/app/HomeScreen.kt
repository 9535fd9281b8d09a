package nl.melvinor.app

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.UpdateManager
import nl.melvinor.app.security.SecureTokenStore
import org.json.JSONObject

/**
 * The signed-in home: owns the navigation and route state the bars and the content share, and runs
 * the start-up work (camera cleanup, device registration and first sync, preload policy).
 */
@Composable
fun HomeScreen(token: String, me: JSONObject, db: OfflineStore, secure: SecureTokenStore, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val roles = remember(me) { me.optJSONArray("roles").let { a -> (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it)?.optString("code") }.toSet() } }
    val employeeId = me.optJSONObject("employee")?.optString("id")
    val owner = "owner" in roles
    val planner = owner || "planner" in roles
    val administration = owner || "administration" in roles
    val destinations = remember(roles, employeeId) { appDestinations(roles, employeeId != null) }
    val section = remember { mutableIntStateOf(0) }
    val navigationRevision = remember { mutableIntStateOf(0) }
    val menuDestination = remember { mutableStateOf<String?>(null) }
    val selectedStop = remember { mutableStateOf<JSONObject?>(null) }
    val completionStop = remember { mutableStateOf<JSONObject?>(null) }
    val completionAmendmentId = remember { mutableStateOf<String?>(null) }
    val incidentStop = remember { mutableStateOf<JSONObject?>(null) }
    val routeIncident = remember { mutableStateOf(false) }
    val routeJson = remember { mutableStateOf<JSONObject?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // Preloading is on unless the stored policy switched it off.
    val preloadNext = remember { mutableStateOf(db.get("auto_preload_next") != "false") }
    val update = remember { mutableStateOf<UpdateManager.State?>(null) }
    val profile = remember(me) { mutableStateOf<JSONObject?>(me) }
    // Tracking of a route in progress starts once location is allowed.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val route = routeJson.value?.optJSONObject("route")
        if (route?.optString("status") == "in_progress" && (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true || granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true)) {
            LocationTrackingService.start(context, route.optString("id"), null)
            message.value = "Route bezig; GPS en ETA actief"
        }
    }
    // The technician menu shows the technician sections to planners and administration too.
    val technicianMode = menuDestination.value == "technician"
    val displayPlanner = planner && !technicianMode
    val displayAdministration = administration && !technicianMode

    LaunchedEffect(token) {
        clearStaleCameraFiles(db, message)
        ensureDeviceOnHome(employeeId, planner, this, db, token, secure, message, routeJson)
        HomeScreenPreloadTask(db, token, preloadNext)()
    }
    // Restarts only when the route's status changes, not on every refreshed snapshot.
    LaunchedEffect(routeJson.value?.optJSONObject("route")?.optString("status")) { pollHomeRoute(context, routeJson, token, db) }
    LaunchedEffect(routeJson.value) { selectStopFromRoute(selectedStop, routeJson) }

    Scaffold(
        // Called, not handed over: the bars' classes carry no Function2 bridge for Scaffold to call.
        topBar = { HomeScreenTopBar(destinations, planner, administration, displayPlanner, displayAdministration, menuDestination, selectedStop, section, navigationRevision, completionStop, completionAmendmentId)() },
        bottomBar = { HomeScreenBottomBar(technicianMode, displayPlanner, displayAdministration, menuDestination, section, navigationRevision, selectedStop, completionStop, completionAmendmentId)() },
    ) { pad ->
        MainActivityHomeScreenContent(
            token, employeeId, owner, planner, administration, technicianMode, db, displayPlanner, displayAdministration, scope, context, onLogout,
            permissionLauncher, navigationRevision, menuDestination, profile, section, selectedStop, message, incidentStop, completionAmendmentId,
            completionStop, routeJson, preloadNext, update, destinations, routeIncident,
        )(pad)
    }
    // The problem report for the open stop, or for the whole route.
    incidentStop.value?.let { stop -> ProblemReportDialog(token, stop, { incidentStop.value = null }) { message.value = it } }
    if (routeIncident.value) ProblemReportDialog(token, null, { routeIncident.value = false }) { message.value = it }
}
