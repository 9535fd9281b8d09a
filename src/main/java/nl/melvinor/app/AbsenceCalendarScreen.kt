/*
 * Shows and edits absences on two screens that share one small action holder. The calendar screen
 * loads the absence list, filtered to one employee when one is set. It lets a planner pick an
 * employee, choose a kind, dates and an optional note, add an absence or delete one. The inbox
 * screen loads pending requests and posts an approval or rejection for each. Every write on either
 * screen goes through AbsenceActions.run. That method blocks overlapping writes with busy, reports
 * the outcome in message and bumps reloadKey on success. Because reloadKey is a key of each
 * screen's LaunchedEffect, a successful write triggers a fresh load of the list.
 */
package nl.melvinor.app

import androidx.activity.compose.BackHandler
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
import androidx.compose.material3.RadioButton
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
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pairs each API kind value with its shown label; the list order is also the order of the radio
 * buttons in the form.
 */
private val absenceKinds = listOf("vacation" to "Vakantie", "sick" to "Ziek", "training" to "Opleiding", "other" to "Overig")

/**
 * Any kind not in absenceKinds, including an empty string, falls back to the label of "other".
 */
private fun absenceKindLabel(kind: String) = absenceKinds.firstOrNull { it.first == kind }?.second ?: "Overig"

/** Runs one absence request and reports the outcome; busy guards against a second tap. */
private class AbsenceActions(val token: String) {
    /**
     * Set synchronously before the coroutine starts, so a second tap in the same frame already
     * sees true and returns early.
     */
    var busy by mutableStateOf(false)
    /**
     * Shared by success text, failure text and load errors, so the latest outcome of any kind
     * overwrites the previous one.
     */
    var message by mutableStateOf<String?>(null)
    /**
     * Only ever incremented, and only after a successful request; the screens use it purely as a
     * LaunchedEffect key.
     */
    var reloadKey by mutableIntStateOf(0)

    /**
     * done is the text shown on success; body may be null, as for the delete call; the response
     * itself is discarded.
     */
    fun run(scope: kotlinx.coroutines.CoroutineScope, done: String, path: String, method: String, body: JSONObject?) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) { ApiClient.request(path, method, body, token) }
                message = done
                reloadKey += 1
            } catch (error: CancellationException) {
                // Rethrown so that leaving the screen cancels the coroutine instead of turning the
                // cancellation into an error message.
                throw error
            } catch (error: Exception) {
                message = "Niet opgeslagen: ${error.message ?: "onbekende fout"}"
            } finally {
                // Cleared on success, failure and cancellation alike, so the buttons re-enable in
                // every case.
                busy = false
            }
        }
    }
}

/** Absences of one employee (or, without an employee, of everyone) by kind; add one or clear one. */
@Composable
fun AbsenceCalendarScreen(token: String, employeeId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on token, so a new token gets a fresh holder with busy false and no message.
    val actions = remember(token) { AbsenceActions(token) }
    // Seeded once from employeeId; a blank value means the list covers everyone and the employee
    // picker is shown.
    var employee by remember { mutableStateOf(employeeId) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var kind by remember { mutableStateOf("vacation") }
    // ISO text of the current local date in that zone; startsOn and endsOn keep only the value
    // from the first composition.
    val today = LocalDate.now(ZoneId.of("Europe/Amsterdam")).toString()
    var startsOn by remember { mutableStateOf(today) }
    var endsOn by remember { mutableStateOf(today) }
    var reason by remember { mutableStateOf("") }

    BackHandler(onBack = onBack)
    // Relaunches on a token change, a different employee pick or a successful write; the previous
    // data stays on screen until the new load succeeds.
    LaunchedEffect(token, employee, actions.reloadKey) {
        try {
            data = withContext(Dispatchers.IO) {
                // With a blank employee the path has no query, so the server returns every
                // employee's absences.
                ApiClient.request("/api/v1/absences" + if (employee.isBlank()) "" else "?employee_id=${employee.urlEncode()}", token = token)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            actions.message = "Afwezigheid kon niet worden geladen: ${error.message ?: "onbekende fout"}"
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = onBack) { Text("← Terug") }
        Text("Afwezigheidskalender", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Also stays visible when the first load fails, because data then remains null.
        if (actions.busy || data == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        actions.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // Without a linked employee the planner first picks whose calendar to edit.
        val employees = data?.optJSONArray("employees") ?: JSONArray()
        // Tapping the selected employee's filled button sets employee back to blank, which reloads
        // everyone and hides the form below.
        if (employeeId.isBlank()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (index in 0 until employees.length()) {
                val row = employees.optJSONObject(index) ?: continue
                val id = row.optString("id")
                if (id == employee) Button(onClick = { employee = "" }) { Text(row.optString("display_name")) }
                else OutlinedButton(onClick = { employee = id }) { Text(row.optString("display_name")) }
            }
        }
        if (employee.isNotBlank()) {
            for ((value, label) in absenceKinds) Row {
                RadioButton(selected = kind == value, onClick = { kind = value })
                Text(label, Modifier.padding(top = 12.dp))
            }
            // take(10) caps input at the length of a yyyy-MM-dd date.
            OutlinedTextField(startsOn, { startsOn = it.take(10) }, Modifier.fillMaxWidth(), label = { Text("Van JJJJ-MM-DD") }, singleLine = true)
            OutlinedTextField(endsOn, { endsOn = it.take(10) }, Modifier.fillMaxWidth(), label = { Text("Tot en met JJJJ-MM-DD") }, singleLine = true)
            OutlinedTextField(reason, { reason = it.take(500) }, Modifier.fillMaxWidth(), label = { Text("Toelichting (optioneel)") })
            // LocalDate.parse accepts only ISO dates; equal start and end pass as a one-day
            // absence, while an end one day before the start is refused without a request. The
            // validated strings are then sent exactly as typed.
            Button(enabled = !actions.busy, modifier = Modifier.fillMaxWidth(), onClick = {
                val from = runCatching { LocalDate.parse(startsOn) }.getOrNull()
                val to = runCatching { LocalDate.parse(endsOn) }.getOrNull()
                if (from == null || to == null || to.isBefore(from)) actions.message = "Gebruik geldige datums (JJJJ-MM-DD); het einde ligt niet voor het begin."
                else actions.run(
                    scope, "${absenceKindLabel(kind)} toegevoegd.", "/api/v1/absences", "POST",
                    JSONObject().put("employee_id", employee).put("kind", kind).put("starts_on", startsOn).put("ends_on", endsOn).put("reason", reason.trim()),
                )
            }) { Text("Afwezigheid toevoegen") }
        }
        // The empty-list text appears only after a load, not while data is still null.
        val items = data?.optJSONArray("items") ?: JSONArray()
        if (data != null && items.length() == 0) Text("Geen afwezigheid geregistreerd.")
        for (index in 0 until items.length()) {
            val row = items.optJSONObject(index) ?: continue
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${absenceKindLabel(row.optString("kind"))} · ${row.optString("employee_name")}", fontWeight = FontWeight.Bold)
                    Text("${row.optString("starts_on")} t/m ${row.optString("ends_on")} · ${statusLabel(row.optString("status"))}")
                    // A JSON null reads back as the text "null", so that case is filtered out as
                    // well as blank notes.
                    row.optString("reason").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    OutlinedButton(enabled = !actions.busy, onClick = {
                        actions.run(scope, "Afwezigheid gewist.", "/api/v1/absences/${row.optString("id")}", "DELETE", null)
                    }) { Text("Wissen") }
                }
            }
        }
    }
}

/** Absence requests waiting for a decision: approve or reject each. */
@Composable
fun AbsenceInboxScreen(token: String) {
    val scope = rememberCoroutineScope()
    val actions = remember(token) { AbsenceActions(token) }
    var inbox by remember { mutableStateOf<JSONObject?>(null) }

    LaunchedEffect(token, actions.reloadKey) {
        try {
            // Fetches at most 50 pending requests per load.
            inbox = withContext(Dispatchers.IO) { ApiClient.request("/api/v1/absence/inbox?limit=50", token = token) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            actions.message = "Meldingen konden niet worden geladen: ${error.message ?: "onbekende fout"}"
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The count is the server's total, which can exceed the number of cards shown under the
        // limit of 50.
        Text("Afwezigheidsmeldingen (${inbox?.optInt("total") ?: 0})", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        if (actions.busy || inbox == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        actions.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        val items = inbox?.optJSONArray("items") ?: JSONArray()
        if (inbox != null && items.length() == 0) Text("Geen meldingen die op een besluit wachten.")
        for (index in 0 until items.length()) {
            val row = items.optJSONObject(index) ?: continue
            val id = row.optString("id")
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${row.optString("employee_name")} · ${absenceKindLabel(row.optString("kind"))}", fontWeight = FontWeight.Bold)
                    Text("${row.optString("starts_on")} t/m ${row.optString("ends_on")}")
                    row.optString("reason").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both decisions post an empty JSON object; the request id travels in the
                        // path.
                        Button(enabled = !actions.busy, onClick = { actions.run(scope, "Goedgekeurd.", "/api/v1/absence/$id/approve", "POST", JSONObject()) }) { Text("Goedkeuren") }
                        OutlinedButton(enabled = !actions.busy, onClick = { actions.run(scope, "Afgewezen.", "/api/v1/absence/$id/reject", "POST", JSONObject()) }) { Text("Afwijzen") }
                    }
                }
            }
        }
    }
}
