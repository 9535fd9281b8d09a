/*
 * Renders the main screen body by picking one screen from shared state: menu destination, selected
 * stop, section index, completion stop and whether the account is linked to an employee. Callbacks
 * handed to each child screen write back into those same state holders, so the next recomposition
 * picks a different branch. Route, sync and update work runs in coroutines on the given scope and
 * reports its result through the message state. That message is drawn under whichever screen is
 * chosen.
 */
package nl.melvinor.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.UpdateManager
import org.json.JSONObject

/**
 * Implements the composable function type, so an instance can be passed wherever padded content is
 * expected; all mutable state lives in holders owned by the caller.
 */
class MainActivityHomeScreenContent(
    private val token: String,
    private val employeeId: String?,
    private val owner: Boolean,
    private val planner: Boolean,
    private val administration: Boolean,
    private val technicianMode: Boolean,
    private val db: OfflineStore,
    private val displayPlanner: Boolean,
    private val displayAdministration: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onLogout: () -> Unit,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val navigationRevision: MutableIntState,
    private val menuDestination: MutableState<String?>,
    private val profile: MutableState<JSONObject?>,
    private val section: MutableIntState,
    private val selectedStop: MutableState<JSONObject?>,
    private val message: MutableState<String?>,
    private val incidentStop: MutableState<JSONObject?>,
    private val completionAmendmentId: MutableState<String?>,
    private val completionStop: MutableState<JSONObject?>,
    private val routeJson: MutableState<JSONObject?>,
    private val preloadNext: MutableState<Boolean>,
    private val update: MutableState<UpdateManager.State?>,
    private val destinations: List<AppDestination>,
    private val routeIncident: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    /**
     * Lays the chosen screen and the message line out in one column that fills the padded area.
     */
    @Composable
    operator override fun invoke(pad: PaddingValues) = Column(Modifier.padding(pad).fillMaxSize()) {
        // A new navigation revision rebuilds the whole screen content
        key(navigationRevision.intValue) {
        // The first matching branch wins. For example, with technicianMode on and no employeeId, a
        // menu destination of "administration" still shows the technician notice, because that
        // branch comes first.
        when {
            menuDestination.value == "central_calendar" -> CentralCalendarScreen(token)
            // Without an employeeId this branch is skipped and evaluation falls through to the
            // later branches; the back callback clears the menu destination.
            menuDestination.value == "my_absence" && employeeId != null -> AbsenceCalendarScreen(token, employeeId) { menuDestination.value = null }
            menuDestination.value == "crm" -> WorkspaceHubScreen(token, "crm", profile.value, owner) { menuDestination.value = null }
            menuDestination.value == "planning" && (planner || administration) -> WorkspaceHubScreen(token, "planning", profile.value, owner) { menuDestination.value = null }
            menuDestination.value == "projects" && (planner || administration) -> OperationsBrowseScreen(token, "projects", null) { menuDestination.value = null }
            technicianMode && employeeId == null -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Monteur", fontWeight = FontWeight.Bold, fontSize = 24.sp)
                Text("Je account is nog niet aan een monteur gekoppeld. De monteurweergave gebruikt uitsluitend de eigen toegewezen klussen.")
                // Clears the menu destination and jumps to section 2.
                if (planner) Button({ menuDestination.value = null; section.intValue = 2 }, content = { Text("Naar planning") })
            }
            menuDestination.value == "administration" && (owner || administration) -> AdministrationScreen(token)
            // A selected stop takes precedence over every section screen. The incident callback
            // copies the stop into incidentStop but leaves it selected.
            selectedStop.value != null -> ProjectDetailScreen(token, db, selectedStop.value!!, { selectedStop.value = null }, { message.value = it }, { incidentStop.value = selectedStop.value }, {
                // completionStop is assigned before selectedStop is cleared because it reads
                // selectedStop.value; reversing the order would store null.
                completionAmendmentId.value = null; completionStop.value = selectedStop.value; selectedStop.value = null; section.intValue = 2
            }, { amendmentId ->
                completionAmendmentId.value = amendmentId; completionStop.value = selectedStop.value; selectedStop.value = null; section.intValue = 2
            }, {
                routeJson.value = it
            })
            // Planner branches come before administration branches, so when both display flags are
            // true the planner screens are shown for sections 0 to 2.
            displayPlanner && section.intValue == 0 -> OperationsHomeScreen(token, true)
            displayAdministration && section.intValue == 0 -> OperationsHomeScreen(token, false)
            displayPlanner && section.intValue == 1 -> FleetMapScreen(token)
            displayPlanner && section.intValue == 2 -> ManagementHubScreen(token, profile.value, owner)
            displayAdministration && section.intValue == 1 -> AdministrationScreen(token)
            displayAdministration && section.intValue == 2 -> AdministrationOverviewScreen(token)
            // Only reached for an employee when neither display flag matched section 1.
            employeeId != null && section.intValue == 1 -> ProjectsScreen(token)
            // The amendment variant comes before the plain completion branch, so a stored
            // amendment id selects it. When done, it returns to section 0 and replaces the route
            // only if a refreshed one was returned.
            employeeId != null && section.intValue == 2 && completionStop.value != null && completionAmendmentId.value != null -> CompletionScreen(token, db, completionStop.value, routeJson.value, completionAmendmentId.value, { message.value = it }, {
                if (it != null) routeJson.value = it
                completionStop.value = null; completionAmendmentId.value = null; section.intValue = 0
                message.value = "Aanvulling op oplevering opgeslagen; originele oplevering en route zijn ongewijzigd"
            })
            employeeId != null && section.intValue == 2 && completionStop.value != null -> CompletionScreen(token, db, completionStop.value, routeJson.value, null, { message.value = it }, { refreshed ->
                if (refreshed != null) routeJson.value = refreshed
                // Falls back to the current route document when the completion screen returns no
                // refreshed route.
                val routeDocumentForCompletion = refreshed ?: routeJson.value
                // The next stop is resolved before completionStop is cleared, since the lookup
                // needs the stop just completed.
                val next = routeDocumentForCompletion.nextRouteStop(completionStop.value)
                completionStop.value = null
                // With preloading on, the next stop is opened straight away through selectedStop,
                // so the detail screen replaces the completion flow.
                if (next != null && preloadNext.value) { openStop(scope, selectedStop, token, context, next); message.value = "Volgende opdracht is voorgeladen" }
                else if (next != null) { section.intValue = 0; message.value = "Oplevering opgeslagen; kies de volgende klus in je dagroute" }
                else {
                    section.intValue = 0
                    // A missing "route" object or "id" ends up as an empty string, which the blank
                    // check then rejects.
                    val routeId = routeDocumentForCompletion?.optJSONObject("route")?.optString("id").orEmpty()
                    if (routeId.isBlank()) message.value = "Oplevering opgeslagen; route-id ontbreekt voor dagafsluiting"
                    else {
                        // For route id "r7" the key is "route-complete-r7-" followed by today's
                        // ISO date, so repeated finishes of that route on the same day share one
                        // key.
                        val idempotencyKey = "route-complete-$routeId-${LocalDate.now()}"
                        scope.launch {
                            finishRoute(
                                context,
                                routeId,
                                token,
                                idempotencyKey,
                                routeJson,
                                message,
                                db,
                            )
                        }
                    }
                }
            })
            // Section 2 without a pending completion lists the route stops to choose from.
            employeeId != null && section.intValue == 2 -> CompletionEntryScreen(routeJson.value, { openStop(scope, selectedStop, token, context, it) })
            // Section 3 is reachable in any role that no earlier branch caught. Its callbacks
            // reload the update state or install the given update, each in its own coroutine.
            section.intValue == 3 -> MoreScreen(update.value, { scope.launch { loadUpdateState(update, message) } }, { scope.launch { installUpdate(context, message, it) } }, onLogout)
            // The CRM shortcut appears only when the destinations contain an entry with id "crm".
            employeeId == null -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("Welkom bij Melvinor", fontWeight = FontWeight.Bold, fontSize = 24.sp); Text("Kies een omgeving via de drie puntjes rechtsboven."); if (destinations.any { it.id == "crm" }) Button({ menuDestination.value = "crm" }, content = { Text("CRM-werkbak") }) }
            else -> RouteTodayScreen(
                routeJson.value,
                db.pendingCount(),
                db.failedCount(),
                db.storageStats(),
                {
                    // The pending and failed counts and the storage stats are read from the
                    // offline store on every recomposition of this branch. Sync runs in a
                    // coroutine and may use the permission launcher.
                    scope.launch {
                        syncRoute(
                            context,
                            permissionLauncher,
                            db,
                            token,
                            routeJson,
                            preloadNext,
                            message,
                        )
                    }
                },
                { openStop(scope, selectedStop, token, context, it) },
                { routeIncident.value = true },
                { routeId, amendmentId ->
                    scope.launch {
                        // Starting a route passes both the route id and an optional amendment id;
                        // stopping a route is launched the same way from the trailing callback.
                        startRoute(
                            permissionLauncher,
                            context,
                            routeId,
                            amendmentId,
                            token,
                            routeJson,
                            message,
                        )
                    }
                },
            ) { scope.launch { stopRoute(context, token, it, routeJson, message) } }
        }
        // The message stays inside the keyed block and remains visible until a callback replaces
        // or clears it.
        message.value?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = Navy, fontSize = 12.sp) }
        }
    }
}
