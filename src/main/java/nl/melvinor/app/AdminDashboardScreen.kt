/*
 * Renders one section of the planner dashboard, chosen by requestedSection, and owns every piece
 * of state its helper composables and dialogs share. Each state holder is created here as a
 * MutableState and passed by reference into helper functions, which read and write it directly. A
 * single LaunchedEffect hands all holders to adminDashboardRefresh whenever the token or section
 * changes. Row buttons in the section content only store a target object; one of four AlertDialogs
 * then opens for it, collects a note or reason, clears the target and launches the request. After
 * the request, notice reports the result and a refresh helper is called.
 */
package nl.melvinor.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a possibly null JSON array into its object entries; a null array gives an empty list and
 * non-object entries are skipped.
 */
private fun JSONArray?.dashboardRows(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** Planner dashboard: incidents, planning policy, aftercare and users, one part at a time. */
@Composable
fun AdminDashboardScreen(token: String, profile: JSONObject?, isAdmin: Boolean, requestedSection: String?) {
    // Any value other than "policy", "aftercare" or "users" falls through to the incidents branch
    // of the when below.
    val part = requestedSection ?: "incidents"
    val scope = rememberCoroutineScope()
    // Holders for loaded data, dialog targets and dialog text; a non-null target is what shows the
    // matching dialog.
    val policy = remember { mutableStateOf<JSONObject?>(null) }
    val incidents = remember { mutableStateOf<JSONObject?>(null) }
    // Users and aftercare start as empty objects rather than null, so their lists simply render
    // empty before the first load.
    val users = remember { mutableStateOf(JSONObject()) }
    val aftercare = remember { mutableStateOf(JSONObject()) }
    val notice = remember { mutableStateOf<String?>(null) }
    val optionResult = remember { mutableStateOf<JSONObject?>(null) }
    val incidentApplying = remember { mutableStateOf(false) }
    val incidentApplyTarget = remember { mutableStateOf<JSONObject?>(null) }
    val incidentApplyReason = remember { mutableStateOf("") }
    val incidentResolveTarget = remember { mutableStateOf<JSONObject?>(null) }
    val incidentResolveNote = remember { mutableStateOf("") }
    val resolveTarget = remember { mutableStateOf<JSONObject?>(null) }
    val resolveNotes = remember { mutableStateOf("") }
    val pendingBlock = remember { mutableStateOf<JSONObject?>(null) }
    val blockReason = remember { mutableStateOf("") }
    var manageUsers by remember { mutableStateOf(false) }

    // Keyed on token and section only; writes to the holders by other code do not relaunch this
    // effect.
    LaunchedEffect(token, part) { adminDashboardRefresh(part, scope, token, policy, incidents, notice, isAdmin, users, aftercare) }

    // The management screen replaces the whole dashboard, and the early return also keeps the
    // dialogs below from composing; back sets manageUsers false again.
    if (part == "users" && manageUsers) {
        BackHandler { manageUsers = false }
        UserManagementScreen(token)
        return
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // One shared notice line, written by every load and action on this screen.
        notice.value?.let { InfoBox(it) }
        when (part) {
            "policy" -> AdminPolicyContent(policy)
            "aftercare" -> {
                SectionTitle("Open nazorg")
                val rows = aftercare.value.optJSONArray("items").dashboardRows()
                if (rows.isEmpty()) Text("Geen open nazorg.")
                rows.forEach { item ->
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(11.dp)) {
                            LabelValue(item.optString("project_number"), item.optString("title"))
                            LabelValue("Klant", "${item.optString("customer_name")} · ${item.optString("city")}")
                            item.optString("notes").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it) }
                            // Clears the notes before opening, so text from an earlier dialog is
                            // not carried over.
                            OutlinedButton(onClick = { resolveNotes.value = ""; resolveTarget.value = item }, modifier = Modifier.fillMaxWidth()) { Text("Nazorg gereed melden") }
                        }
                    }
                }
            }
            "users" -> {
                SectionTitle("Gebruikers en apparaten")
                OutlinedButton(onClick = { manageUsers = true }, modifier = Modifier.fillMaxWidth()) { Text("Accounts en apparaten beheren") }
                users.value.optJSONArray("items").dashboardRows().forEach { u ->
                    val roleNames = u.optJSONArray("roles").let { roles -> (0 until (roles?.length() ?: 0)).map { roles!!.optString(it) } }
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(11.dp)) {
                            // The second argument is true for an owner or for the signed-in user's
                            // own row.
                            AdminDashboardCardContent(u, "owner" in roleNames || u.optString("id") == profile?.optString("id"), roleNames, blockReason, pendingBlock)
                        }
                    }
                }
            }
            else -> {
                SectionTitle("Open meldingen")
                val rows = incidents.value?.optJSONArray("items").dashboardRows()
                // Checks incidents.value rather than the list alone, so the empty text waits for
                // the first load.
                if (incidents.value != null && rows.isEmpty()) Text("Geen open meldingen.")
                rows.forEach { incident ->
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(11.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            AdminIncidentCardContent(incident, scope, token, incident.optString("id"), notice, policy, incidents, incidentResolveNote, incidentResolveTarget, optionResult)
                        }
                    }
                }
                // Repair options show only while their incident_id matches a listed incident; once
                // a refresh drops that incident, the options disappear.
                optionResult.value?.takeIf { result -> rows.any { it.optString("id") == result.optString("incident_id") } }?.let { result ->
                    SectionTitle("Herstelopties")
                    result.optJSONArray("options").dashboardRows().forEach { option ->
                        OutlinedCard(Modifier.fillMaxWidth()) { IncidentCard(option, result, incidentApplying, incidentApplyTarget, incidentApplyReason) }
                    }
                }
            }
        }
    }

    // Dismissing by tapping outside is ignored while incidentApplying is true, so the dialog stays
    // open during the request.
    incidentApplyTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!incidentApplying.value) incidentApplyTarget.value = null },
            title = { Text("Herstelactie toepassen?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(target.optString("selected_label"))
                    // Limits the reason to 500 characters.
                    OutlinedTextField(incidentApplyReason.value, { incidentApplyReason.value = it.take(500) }, Modifier.fillMaxWidth(), label = { Text("Reden") })
                }
            },
            confirmButton = { IncidentApplyButton(target, scope, token, incidentApplying, incidentApplyReason, incidentApplyTarget, optionResult, notice, policy, incidents) },
            dismissButton = { IncidentDismissButton(incidentApplying, incidentApplyTarget) },
        )
    }

    // The note is read before the target is cleared, so the dialog closes at once while the
    // request runs with the captured text.
    incidentResolveTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { incidentResolveTarget.value = null },
            title = { Text("Melding sluiten") },
            text = { IncidentResolveNoteContent(target, incidentResolveNote) { Text("Notitie") } },
            confirmButton = {
                TextButton(onClick = {
                    val note = incidentResolveNote.value.trim()
                    incidentResolveTarget.value = null
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) { ApiClient.resolveIncident(token, target.optString("id"), note) }
                            notice.value = "Melding gesloten."
                            // Builds the refresh action and invokes it immediately.
                            RefreshPlanningAction(scope, token, policy, incidents, notice)()
                        } catch (e: Exception) {
                            notice.value = e.message
                        }
                    }
                }, enabled = incidentResolveNote.value.isNotBlank()) { Text("Sluiten") }
            },
            dismissButton = { ClearResolveTargetButtonContent(incidentResolveTarget) { Text("Annuleren") } },
        )
    }

    // Aftercare dialog; notes are limited to 1000 characters, and the request and refresh go
    // through ResolveButtonContent.
    resolveTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { resolveTarget.value = null },
            title = { Text("Nazorg afronden") },
            text = { OutlinedTextField(resolveNotes.value, { resolveNotes.value = it.take(1000) }, Modifier.fillMaxWidth(), label = { Text("Wat is uitgevoerd?") }, minLines = 2) },
            confirmButton = { ResolveButtonContent(target, scope, token, resolveNotes, notice, resolveTarget, aftercare, policy, incidents) { Text("Gereed melden") } },
            dismissButton = { ClearResolveTargetButtonContent(resolveTarget) { Text("Annuleren") } },
        )
    }

    // The confirm button stays disabled until the trimmed reason has at least 3 characters; for
    // example "  ab " trims to 2 and keeps it off.
    pendingBlock.value?.let { u ->
        AlertDialog(
            onDismissRequest = { pendingBlock.value = null },
            title = { Text("Beheerder blokkeren?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${u.optString("display_name")} verliest direct de toegang en alle actieve apparaten krijgen een wisopdracht.")
                    OutlinedTextField(blockReason.value, { blockReason.value = it.take(500) }, Modifier.fillMaxWidth(), label = { Text("Reden") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val reason = blockReason.value.trim()
                    pendingBlock.value = null
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) { ApiClient.blockUserAndWipe(token, u.optString("id"), reason) }
                            notice.value = "Toegang ingetrokken; wissen wacht op verbinding met toestel."
                            // Only the user list is refreshed after a block; other sections keep
                            // their data.
                            refreshUsers(isAdmin, scope, token, users, notice)
                        } catch (e: Exception) {
                            notice.value = e.message
                        }
                    }
                }, enabled = blockReason.value.trim().length >= 3) { Text("Blokkeren en wissen") }
            },
            dismissButton = { TextButton(onClick = { pendingBlock.value = null }) { Text("Annuleren") } },
        )
    }
}
