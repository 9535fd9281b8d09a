/*
 * Shows the CRM section of one lead: the owner, follow-up tasks and contact notes, fetched as a
 * single JSON object through ApiClient, with forms to change them. LeadCrmScreen holds the loaded
 * object and a reload counter; every write, whether from its own buttons or from LeadCrmForms,
 * posts JSON on the IO dispatcher and then bumps the counter so the effect fetches the lead again.
 * One shared pending flag, passed down with a setter, disables all write buttons while any post
 * runs. Writes to the owner and to task status send the version seen in the last load as
 * expected_version.
 */
package nl.melvinor.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

internal val CrmNavy = androidx.compose.ui.graphics.Color(0xFF0B2C5A)

/**
 * Walks indexes 0 until length and drops entries that are not objects, so [ {..}, 5, null ] yields
 * a single row.
 */
private fun JSONArray.crmRows(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** Compact CRM aanvraagdetail. */
@Composable
fun LeadCrmScreen(token: String, leadId: String) {
    // These states are keyed on leadId, so opening another lead starts again from a fresh load
    // with no old data, note or pending flag.
    val data = remember(leadId) { androidx.compose.runtime.mutableStateOf<JSONObject?>(null) }
    val loading = remember(leadId) { androidx.compose.runtime.mutableStateOf(true) }
    val error = remember(leadId) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val note = remember(leadId) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Counter whose only job is to restart the LaunchedEffect below; any increment causes a fresh
    // fetch.
    val reload = remember(leadId) { androidx.compose.runtime.mutableIntStateOf(0) }
    val pending = remember(leadId) { androidx.compose.runtime.mutableStateOf(false) }
    // Uri.encode escapes reserved characters, so an id such as "a/b" becomes "a%2Fb" and stays one
    // path segment.
    val path = "/api/v1/leads/" + android.net.Uri.encode(leadId)
    val scope = rememberCoroutineScope()
    LaunchedEffect(leadId, reload.intValue) {
        // The old error is cleared before each attempt, so a successful reload hides an earlier
        // failure message.
        loading.value = true; error.value = null
        try {
            data.value = withContext(Dispatchers.IO) { fetchLead(path, token) }
        } catch (e: Exception) {
            // On failure data keeps its previous value, but the error branch below takes
            // precedence over it.
            error.value = "CRM-gegevens konden niet worden geladen. Vernieuw en probeer opnieuw."
        } finally {
            // The finally block clears loading on success and failure alike, so the screen never
            // stays in its loading state after an attempt.
            loading.value = false
        }
    }
    Spacer(Modifier.height(14.dp))
    Text("Klantcontact en opvolging", color = CrmNavy, fontSize = 19.sp, fontWeight = FontWeight.Bold)
    // Order matters: loading wins over error, and error wins over data.
    when {
        loading.value -> CrmInfo("CRM-gegevens worden geladen…")
        error.value != null -> CrmInfo(error.value!!, warn = true)
        else -> {
            // fetchLead may return null; then the branch returns early and only the heading is
            // shown.
            val lead = data.value ?: return
            val actor = lead.optBoolean("can_manage")
            val current = lead.optJSONObject("responsibility") ?: JSONObject().put("version", 0)
            // Both the owner picker and the task form use this list, and each row is read through
            // its "id" and "label".
            val employees = lead.optJSONArray("employees")?.crmRows().orEmpty()
            // optString geeft een JSON-null terug als de tekst "null"
            val selectedResponsible = remember(lead) {
                androidx.compose.runtime.mutableStateOf(current.optString("employee_id").takeUnless { it.isBlank() || it == "null" })
            }
            // Controls only whether the owner dropdown is open; nothing is saved until the button
            // is pressed.
            val responsibleMenu = remember { androidx.compose.runtime.mutableStateOf(false) }
            CrmCard {
                Text("Verantwoordelijke", color = CrmNavy, fontWeight = FontWeight.Bold)
                if (actor) {
                    OutlinedButton(onClick = { responsibleMenu.value = true }, modifier = Modifier.fillMaxWidth(), enabled = !pending.value) {
                        // If the selected id is not in the employee list, the button falls back to
                        // "Niet toegewezen".
                        Text(employees.firstOrNull { it.optString("id") == selectedResponsible.value }?.optString("label") ?: "Niet toegewezen")
                    }
                    DropdownMenu(expanded = responsibleMenu.value, onDismissRequest = { responsibleMenu.value = false }) {
                        // Choosing this entry sets the selection to null, which the save call
                        // sends as JSON null to clear the owner.
                        DropdownMenuItem(text = { Text("Niet toegewezen") }, onClick = { selectedResponsible.value = null; responsibleMenu.value = false })
                        employees.forEach { row ->
                            DropdownMenuItem(text = { Text(row.optString("label")) }, onClick = { selectedResponsible.value = row.optString("id"); responsibleMenu.value = false })
                        }
                    }
                    // JSONObject.NULL is used instead of Kotlin null because org.json drops a key
                    // that is put with null, while NULL keeps employee_id in the body as an
                    // explicit null.
                    Button(onClick = {
                        pending.value = true; note.value = null
                        scope.launch { runCatching { withContext(Dispatchers.IO) { postJson("$path/responsibility", token, JSONObject().put("employee_id", selectedResponsible.value ?: JSONObject.NULL).put("expected_version", current.optInt("version"))) } }
                            .onSuccess { note.value = "Verantwoordelijke is opgeslagen." }
                            .onFailure { note.value = it.message ?: "Verantwoordelijke kon niet worden opgeslagen." }
                            // The reload runs after failure as well, so the screen shows the
                            // server's current data and version after either outcome.
                            reload.intValue++; pending.value = false }
                    }, enabled = !pending.value) { Text("Toewijzing opslaan") }
                } else Text(current.optString("employee_name").takeUnless { it.isBlank() || it == "null" } ?: "Nog niet toegewezen")
            }
            // Form saves set the note and trigger a reload, while form errors only set the note
            // and keep the loaded data.
            if (actor) LeadCrmForms(token, path, employees, pending.value, { pending.value = it }, { note.value = it; reload.intValue++ }, { note.value = it })
            note.value?.let { CrmInfo(it) }
            Text("Opvolgtaken", color = CrmNavy, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            val tasks = lead.optJSONArray("tasks")?.crmRows().orEmpty()
            if (tasks.isEmpty()) CrmInfo("Nog geen opvolgtaken.")
            tasks.forEach { task ->
                CrmCard {
                    Text(task.optString("title"), color = CrmNavy, fontWeight = FontWeight.Bold)
                    // crmTaskStatus maps known codes to labels and passes unknown ones through
                    // unchanged, so "cancelled" shows as "Geannuleerd" and "x" shows as "x".
                    Text("${crmTaskStatus(task.optString("status"))} · uiterlijk ${task.optString("due_on")}", color = androidx.compose.ui.graphics.Color.Gray, fontSize = 12.sp)
                    Text(task.optString("assigned_employee_name").takeUnless { it.isBlank() || it == "null" } ?: "Niet toegewezen", color = androidx.compose.ui.graphics.Color.Gray, fontSize = 12.sp)
                    if (actor) {
                        // Only an open task gets "completed" as its target; "completed",
                        // "cancelled" or any other status gets "open", so the button reopens it.
                        val target = if (task.optString("status") == "open") "completed" else "open"
                        OutlinedButton(onClick = {
                            pending.value = true; note.value = null
                            scope.launch { runCatching { withContext(Dispatchers.IO) { postJson("$path/tasks/${task.optString("id")}/status", token, JSONObject().put("status", target).put("expected_version", task.optInt("version"))) } }
                                .onSuccess { note.value = "Taakstatus is bijgewerkt." }
                                .onFailure { note.value = it.message ?: "Taakstatus kon niet worden bijgewerkt." }
                                reload.intValue++; pending.value = false }
                        }, enabled = !pending.value) { Text(if (target == "completed") "Afronden" else "Heropenen") }
                    }
                }
            }
            Text("Contacthistorie", color = CrmNavy, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            val notes = lead.optJSONArray("notes")?.crmRows().orEmpty()
            if (notes.isEmpty()) CrmInfo("Nog geen contactnotities.")
            // Each note's heading combines the method label with created_by; a method code not in
            // crmMethod shows as "Overig".
            notes.forEach { contact -> CrmCard { Text("${crmMethod(contact.optString("contact_method"))} · ${contact.optString("created_by")}", color = CrmNavy, fontSize = 13.sp, fontWeight = FontWeight.Bold); Text(contact.optString("note")) } }
            // Users without can_manage see only this hint, because every write control above is
            // gated on actor.
            if (!actor) Text("Wijzigen vereist aanvraagbeheerrechten.", color = androidx.compose.ui.graphics.Color.Gray, fontSize = 12.sp)
        }
    }
}

@Composable
private fun LeadCrmForms(
    token: String,
    path: String,
    employees: List<JSONObject>,
    pending: Boolean,
    setPending: (Boolean) -> Unit,
    onSaved: (String) -> Unit,
    onError: (String) -> Unit,
) {
    // These fields are remembered without a key and are not cleared by the parent's reloads.
    val noteText = remember { androidx.compose.runtime.mutableStateOf("") }
    val method = remember { androidx.compose.runtime.mutableStateOf("phone") }
    val title = remember { androidx.compose.runtime.mutableStateOf("") }
    // Defaults to tomorrow in ISO form yyyy-MM-dd, which matches the placeholder. It is computed
    // once per composition because it is remembered.
    val due = remember { androidx.compose.runtime.mutableStateOf(java.time.LocalDate.now().plusDays(1).toString()) }
    val taskResponsible = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val withReminder = remember { androidx.compose.runtime.mutableStateOf(false) }
    val reminderAt = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val noteKey = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    CrmCard {
        val taskMenu = remember { androidx.compose.runtime.mutableStateOf(false) }
        Text("Opvolgtaak toevoegen", color = CrmNavy, fontWeight = FontWeight.Bold)
        // Input is cut to 160 characters as it is typed, so pasting 200 characters keeps only the
        // first 160.
        OutlinedTextField(title.value, { title.value = it.take(160) }, modifier = Modifier.fillMaxWidth(), label = { Text("Taakomschrijving") })
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Apart from the blank check on save, the date text is sent as typed without any local
            // format check.
            OutlinedTextField(due.value, { due.value = it }, modifier = Modifier.weight(1f), label = { Text("Uiterlijk") }, placeholder = { Text("JJJJ-MM-DD") })
            OutlinedButton(onClick = { taskMenu.value = true }, modifier = Modifier.weight(1f)) { Text(employees.firstOrNull { it.optString("id") == taskResponsible.value }?.optString("label") ?: "Niet toegewezen") }
        }
        DropdownMenu(expanded = taskMenu.value, onDismissRequest = { taskMenu.value = false }) {
            DropdownMenuItem(text = { Text("Niet toegewezen") }, onClick = { taskResponsible.value = null; taskMenu.value = false })
            employees.forEach { row -> DropdownMenuItem(text = { Text(row.optString("label")) }, onClick = { taskResponsible.value = row.optString("id"); taskMenu.value = false }) }
        }
        // Unchecking clears reminderAt, so a hidden value is not sent; it then goes out as JSON
        // null.
        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(withReminder.value, { withReminder.value = it; if (!it) reminderAt.value = null }); Text("E-mailherinnering voor verantwoordelijke meeplannen", modifier = Modifier.weight(1f)) }
        if (withReminder.value) {
            OutlinedTextField(reminderAt.value.orEmpty(), { reminderAt.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Herinneringsmoment (UTC)") }, placeholder = { Text("JJJJ-MM-DDTUU:MM:SS+00:00") })
        }
        // The blank title and due date check runs first; the reminder time is checked only when
        // the box is ticked, and nothing is posted while either check fails.
        Button(onClick = {
            if (title.value.isBlank() || due.value.isBlank()) onError("Voer een duidelijke taak en uiterlijke datum in.")
            else if (withReminder.value && reminderAt.value.isNullOrBlank()) onError("Voer een beschikbaar herinneringsmoment in.")
            else {
                // Sets the flag shared with the parent, so every write button on the screen is
                // disabled until this post ends.
                setPending(true)
                // Task owner and reminder use JSONObject.NULL for the same reason as the owner
                // save, so their keys reach the server as null.
                scope.launch { runCatching { withContext(Dispatchers.IO) { postJson("$path/tasks", token, JSONObject().put("employee_id", taskResponsible.value ?: JSONObject.NULL).put("title", title.value.trim()).put("due_on", due.value.trim()).put("reminder_due_at", reminderAt.value ?: JSONObject.NULL)) } }
                    .onSuccess { onSaved("Opvolgtaak is opgeslagen.") }
                    .onFailure { onError(it.message ?: "Opvolgtaak kon niet worden opgeslagen.") }
                .also { setPending(false) } }
            }
        }, enabled = !pending) { Text(if (pending) "Bezig…" else "Taak opslaan") }
    }
    CrmCard {
        Text("Contactnotitie toevoegen", color = CrmNavy, fontWeight = FontWeight.Bold)
        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Changing the channel clears the request key, so the next save counts as a new note.
            listOf("phone", "email", "whatsapp", "internal", "other").forEach { item -> FilterChip(selected = method.value == item, onClick = { method.value = item; noteKey.value = null }, label = { Text(crmMethod(item)) }) }
        }
        // Text is capped at 2000 characters, and any edit drops the stored key.
        OutlinedTextField(noteText.value, { noteText.value = it.take(2000); noteKey.value = null }, modifier = Modifier.fillMaxWidth(), label = { Text("Korte notitie") }, minLines = 3)
        Button(onClick = {
            if (noteText.value.isBlank()) onError("Vul eerst een contactnotitie in.")
            else {
                // Disables every write button on the screen until the post below completes.
                setPending(true)
                // Dezelfde sleutel blijft staan tot de notitie of het kanaal wijzigt
                val key = noteKey.value ?: ("android-note-" + java.util.UUID.randomUUID()).also { noteKey.value = it }
                // After a failure the key is kept, so pressing save again sends the same
                // client_request_id. A success clears the text and the key, so the next note gets
                // a new id.
                scope.launch { runCatching { withContext(Dispatchers.IO) { postJson("$path/notes", token, JSONObject().put("contact_method", method.value).put("note", noteText.value.trim()).put("client_request_id", key)) } }
                    .onSuccess { onSaved("Contactnotitie is opgeslagen."); noteText.value = ""; noteKey.value = null }
                    .onFailure { onError(it.message ?: "Contactnotitie kon niet worden opgeslagen.") }
                .also { setPending(false) } }
            }
        }, enabled = !pending) { Text("Notitie opslaan") }
    }
}

/**
 * Shared white, full-width card with a padded column whose children sit 8dp apart.
 */
@Composable
private fun CrmCard(content: @Composable ColumnScope.() -> Unit) = Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color.White)) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) }

/**
 * warn switches the background to a light red for errors; otherwise the card is light blue.
 */
@Composable
private fun CrmInfo(message: String, warn: Boolean = false) = Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color(if (warn) 0xFFFFE8E8 else 0xFFEAF2FC))) { Text(message, Modifier.padding(16.dp)) }

/**
 * Any value not listed, including an empty string, maps to "Overig".
 */
private fun crmMethod(value: String) = when (value) { "phone" -> "Telefonisch"; "email" -> "E-mail"; "whatsapp" -> "WhatsApp"; "internal" -> "Intern"; else -> "Overig" }

/**
 * Labels for the three known task states; any other status is shown unchanged.
 */
private fun crmTaskStatus(value: String) = when (value) { "open" -> "Open"; "completed" -> "Afgerond"; "cancelled" -> "Geannuleerd"; else -> value }

/**
 * Passes only the path and token, so method and body come from ApiClient.request's defaults.
 */
private fun fetchLead(path: String, token: String): JSONObject? = ApiClient.request(path, token = token)

/**
 * Every write on this screen goes through here. Any exception it throws is caught by the
 * runCatching around each call and shown as the note.
 */
private fun postJson(path: String, token: String, body: JSONObject): JSONObject = ApiClient.request(path, "POST", body, token)

/** The task status post of the buttons above, for LeadCrmTaskStatusUpdate. */
fun sendTaskUpdate(path: String, task: JSONObject, next: String, token: String): JSONObject =
    postJson("$path/tasks/${task.optString("id")}/status", token, JSONObject().put("status", next).put("expected_version", task.optInt("version")))
