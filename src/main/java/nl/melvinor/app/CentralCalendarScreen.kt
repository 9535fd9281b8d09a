/*
 * Shows one planning day: appointments with confirm and cancel buttons, and internal agenda items
 * with an editable note. The day starts from initialDate when given, otherwise from today in the
 * Amsterdam zone. Two effects load the data: one reads the caller's permissions once per token and
 * sets canManage, and the other loads the agenda whenever the token, the date or reloadKey
 * changes. Every write goes through act, which allows one request at a time and then bumps
 * reloadKey, so the day is fetched again after each attempt.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fixed zone for the default date and for every time shown, so the screen does not depend on the
 * device's own zone.
 */
private val agendaZone: ZoneId = ZoneId.of("Europe/Amsterdam")

/**
 * Parses an ISO timestamp with offset, moves it to the agenda zone and keeps hours and minutes; an
 * instant at 08:00 UTC shows as 09:00 or 10:00 depending on daylight saving time. Text that does
 * not parse is returned unchanged rather than dropped.
 */
private fun agendaTime(value: String): String = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(agendaZone).format(DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault(value)

/** One day of the planning (today, or [initialDate]): appointments (confirm, cancel) and internal agenda items (note). */
@Composable
fun CentralCalendarScreen(token: String, initialDate: String? = null) {
    val scope = rememberCoroutineScope()
    // LocalDate.parse expects yyyy-MM-dd and throws on anything else. The value is remembered
    // without keys, so a later change of initialDate does not move the date once the screen is
    // composed.
    var date by remember { mutableStateOf(initialDate?.let(LocalDate::parse) ?: LocalDate.now(agendaZone)) }
    var agenda by remember { mutableStateOf<JSONObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableIntStateOf(0) }
    // Unsaved note drafts keyed by "kind/id". An absent key means the field shows the server's
    // note, and the Save button is enabled only while a draft exists for that key.
    val notes = remember { mutableStateOf(mapOf<String, String>()) }
    // Confirm, cancel and the note's save are offered only with planning.manage; the others see the day.
    var canManage by remember { mutableStateOf(false) }

    // Any failure of the call, or a missing permissions array, leaves canManage false, so the
    // screen falls back to read-only.
    LaunchedEffect(token) {
        val permissions = runCatching { withContext(Dispatchers.IO) { ApiClient.me(token) } }.getOrNull()?.optJSONArray("permissions")
        canManage = permissions != null && (0 until permissions.length()).any { permissions.optString(it) == "planning.manage" }
    }

    // A new date or a bumped reloadKey cancels any running load and starts again. Cancellation is
    // rethrown so it is not reported as a load error.
    LaunchedEffect(token, date, reloadKey) {
        try {
            agenda = withContext(Dispatchers.IO) { ApiClient.request("/api/v1/agenda?date=$date", token = token) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The previous agenda is kept on failure, so the last loaded day stays visible under
            // the error text.
            message = "Agenda kon niet worden geladen: ${error.message ?: "onbekende fout"}"
        }
    }

    // A stale version (409) means someone else changed the item: the day is reloaded.
    fun act(done: String, call: suspend () -> Unit) {
        // The busy guard drops a second click while a request is running. The buttons are also
        // disabled through busy, but this guard covers clicks that arrive in the same frame.
        if (busy) return
        busy = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) { call() }
                message = done
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A 409 status gets its own message because the finally block reloads the day
                // anyway; every other error shows its text.
                message = if ((error as? ApiClient.ApiHttpException)?.statusCode == 409) "Agenda is intussen gewijzigd; opnieuw geladen."
                else "Opslaan mislukt: ${error.message ?: "onbekende fout"}"
            } finally {
                // Runs on success and on failure alike, so every action ends with a fresh load of
                // the day, including the case where the saved version was stale.
                busy = false
                reloadKey += 1
            }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Centrale agenda", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { date = date.minusDays(1) }) { Text("← Vorige dag") }
            Text(date.toString(), Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold)
            TextButton(onClick = { date = date.plusDays(1) }) { Text("Volgende dag →") }
        }
        // agenda is not cleared when the date changes, so after the first load the bar appears
        // only while an action is busy; the old day stays on screen until the new one arrives.
        if (busy || agenda == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // A missing agenda or a missing array is treated as empty, so the headers show a count of
        // 0.
        val appointments = agenda?.optJSONArray("appointments") ?: JSONArray()
        val items = agenda?.optJSONArray("items") ?: JSONArray()
        Text("Afspraken (${appointments.length()})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        for (index in 0 until appointments.length()) {
            val row = appointments.optJSONObject(index) ?: continue
            val id = row.optString("id")
            // The version read here is sent with confirm and cancel. A stale one ends in the 409
            // branch of act. A missing field counts as 1.
            val version = row.optInt("version", 1)
            val status = row.optString("status")
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Times pass through agendaTime, so an unparsable starts_at or ends_at is
                    // shown as raw text.
                    Text("${agendaTime(row.optString("starts_at"))}–${agendaTime(row.optString("ends_at"))} · ${row.optString("project_number")} · ${row.optString("title")}", fontWeight = FontWeight.Bold)
                    Text("${row.optString("city")} · ${row.optString("employee_names")}")
                    // statusLabel turns the raw status into the label shown, and the
                    // customer-confirmed mark is appended only when the flag is true.
                    Text(statusLabel(status) + if (row.optBoolean("customer_confirmed")) " · ✓ Door klant bevestigd" else "")
                    // Final states (confirmed, cancelled, completed) get no buttons, and neither
                    // does a user without planning.manage.
                    if (canManage && status !in setOf("confirmed", "cancelled", "completed")) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(enabled = !busy, onClick = { act("Afspraak bevestigd.") { ApiClient.confirmPlanningAppointment(token, id, version) } }) { Text("Bevestigen") }
                        OutlinedButton(enabled = !busy, onClick = {
                            act("Afspraak geannuleerd.") { ApiClient.setAgendaAppointmentStatus(token, id, version, "cancelled", "Geannuleerd via centrale agenda") }
                        }) { Text("Annuleren") }
                    }
                }
            }
        }
        Text("Interne agenda (${items.length()})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        if (items.length() == 0) Text("Geen meldingen of terugbeltaken op deze dag.")
        for (index in 0 until items.length()) {
            val row = items.optJSONObject(index) ?: continue
            val kind = row.optString("kind")
            // The kind is part of the key, so an incident and a callback task with the same id
            // never share a draft.
            val key = "$kind/${row.optString("id")}"
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only incident titles go through incidentLabel; other kinds show their title
                    // as stored.
                    val title = row.optString("title").let { if (kind == "incident") incidentLabel(it) else it }
                    Text("${if (kind == "incident") "Melding" else "Terugbeltaak"} · ${agendaTime(row.optString("starts_at"))} · $title", fontWeight = FontWeight.Bold)
                    // Read-only users see the note only when it has text, because optString yields
                    // the literal text null for a JSON null. Editors get a field that starts with
                    // the server note and keeps at most 1000 characters of each edit as a draft.
                    if (!canManage) row.optString("note").takeIf { it.isNotBlank() && it != "null" }?.let { Text("Notitie: $it") }
                    else OutlinedTextField(
                        value = notes.value[key] ?: row.optString("note").takeIf { it != "null" }.orEmpty(),
                        onValueChange = { notes.value = notes.value + (key to it.take(1000)) },
                        label = { Text("Notitie") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Incidents send their text as notes and other kinds as note, together with
                    // the item version as expected_version. The draft is removed only after the
                    // save call returns. On failure it stays, so the text is not lost when the day
                    // reloads.
                    if (canManage) Button(enabled = !busy && notes.value[key] != null, onClick = {
                        val body = JSONObject().put(if (kind == "incident") "notes" else "note", notes.value[key]).put("expected_version", row.optInt("version", 1))
                        act("Agenda-item opgeslagen.") { saveInternalRequest(row.optString("id"), body, token, mutableStateOf(kind)); notes.value = notes.value - key }
                    }) { Text("Opslaan") }
                }
            }
        }
    }
}
