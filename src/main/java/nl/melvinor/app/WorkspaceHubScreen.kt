/*
 * A workspace hub that lists the entries allowed by the user's permissions and, once one is
 * picked, shows that entry's screen in place of the list. The profile comes from the argument or
 * is fetched once. For planning, the absence inbox count is fetched whenever the list is showing.
 * calendarTarget and projectTarget are shared with DayRoutesScreen, and while either is set it
 * takes the place of the chosen entry's screen.
 */
package nl.melvinor.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

/** The "crm" or "planning" workspace: the entries workspaceEntries gives for the user's rights, each opening its screen. */
@Composable
fun WorkspaceHubScreen(token: String, area: String, profile: JSONObject?, owner: Boolean, onBack: () -> Unit) {
    // Keyed on area, so switching workspace drops the open entry.
    var selected by remember(area) { mutableStateOf<String?>(null) }
    // Not keyed, so a later profile argument does not replace the profile already held.
    var me by remember { mutableStateOf(profile) }
    var inboxTotal by remember { mutableStateOf<Int?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val calendarTarget = remember { mutableStateOf<Pair<String, String>?>(null) }
    val projectTarget = remember { mutableStateOf<String?>(null) }

    // selected is a key, so the effect runs again on each open and each return. The profile is
    // fetched only while it is still null.
    LaunchedEffect(token, area, selected) {
        try {
            if (me == null) me = withContext(Dispatchers.IO) { ApiClient.me(token) }
            // The hub shows the count: loaded when it opens and on the way back from an entry.
            if (area == "planning" && selected == null) inboxTotal = withContext(Dispatchers.IO) { absenceInboxTotal(token) }
        } catch (error: CancellationException) {
            // Cancellation from a key change or from leaving the screen is rethrown, so it never
            // shows as an error message.
            throw error
        } catch (error: Exception) {
            message = "Werkruimte kon niet volledig worden geladen: ${error.message ?: "onbekende fout"}"
        }
    }
    val permissions = me?.optJSONArray("permissions")
    // The !! is reached only when permissions is non-null, because the range is empty otherwise.
    val rights = (0 until (permissions?.length() ?: 0)).map { permissions!!.optString(it) }.toSet()
    // Clearing both targets as well as the selection means the next entry does not reopen a
    // calendar or project.
    val back = { selected = null; calendarTarget.value = null; projectTarget.value = null }
    // System back first leaves an open entry and only leaves the hub from the list.
    BackHandler { if (selected != null) back() else onBack() }

    val screen = selected
    if (screen != null) Column(Modifier.fillMaxSize()) {
        TextButton(onClick = back) { Text("← ${if (area == "crm") "CRM" else "Planning"}") }
        Box(Modifier.weight(1f)) {
            // The targets are checked before the entry id. For example, a set calendarTarget from
            // the routes screen shows the calendar for its first value.
            when {
                calendarTarget.value != null -> CentralCalendarScreen(token, calendarTarget.value?.first)
                projectTarget.value != null -> OperationsBrowseScreen(token, "projects", projectTarget.value) { projectTarget.value = null }
                screen == "leads" || screen == "projects" -> RecordsDirectoryScreen(token, screen, back)
                screen == "live" -> FleetMapScreen(token)
                screen == "central_calendar" -> CentralCalendarScreen(token)
                screen == "routes" -> DayRoutesScreen(token, calendarTarget, projectTarget)
                screen == "incidents" -> AdminDashboardScreen(token, me, owner, screen)
                screen == "reporting" -> ProblemReportDialog(token, null, back) { message = it }
                screen == "booking" -> SharedSettingsScreen(token, "booking", back)
                screen == "device_check" -> DeviceCheckScreen(token)
                screen == "candidate_planner" -> PlanningCandidateScreen(token)
                screen == "planner_tasks" -> PlannerTaskScreen(token)
                screen == "absence" -> AbsenceCalendarScreen(token, me?.optString("employee_id")?.takeIf { it.isNotBlank() && it != "null" }.orEmpty(), back)
                screen == "absence_inbox" -> AbsenceInboxScreen(token)
                else -> OperationsBrowseScreen(token, screen, null, back)
            }
        }
    } else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = onBack) { Text("← Terug") }
        Text(if (area == "crm") "CRM" else "Planning", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The spinner shows only while the profile is loading and no error has been set.
        if (me == null && message == null) CircularProgressIndicator()
        val entries = workspaceEntries(area, rights)
        // The no-rights text waits for the profile, so an empty list is not reported while it is
        // still loading.
        if (me != null && entries.isEmpty()) Text("Je hebt geen rechten voor onderdelen in deze werkruimte.")
        for (entry in entries) {
            // A loaded count is shown in the title, e.g. a count of 3 appends " (3)". The count is
            // left out while it is still null.
            val title = if (entry.id == "absence_inbox" && inboxTotal != null) "${entry.title} ($inboxTotal)" else entry.title
            WorkspaceCard(title, entry.description) { selected = entry.id }
        }
    }
}
