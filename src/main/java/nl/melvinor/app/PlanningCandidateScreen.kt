/*
 * Renders a planning screen where a user searches customer projects, picks one, asks for free time
 * slots and then acts on each returned version-1 candidate: book it, mark the customer
 * unavailable, or schedule a callback. All screen state lives in remembered MutableState holders
 * created in PlanningCandidateScreen and passed to plain functions, which write results and
 * notices back so Compose recomposes. Data moves from search results to a selected project object,
 * then to a suggestions object whose items array drives the candidate cards. Storing a candidate's
 * JSON in actionCandidate opens the dialog, whose save button goes through submitAction to
 * saveUnavailable or saveCallback. Booking and both dialog saves set busy first, which disables
 * the buttons, and run the request on Dispatchers.IO inside the screen's coroutine scope.
 */
package nl.melvinor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Normalises optional JSON text: null, blank and the literal text "null" all become "", and any
 * other value is returned unchanged. For example "null" gives "", "  " gives "" and "Jan" stays
 * "Jan", so callers can filter with isNotBlank.
 */
private fun cleanJson(value: String?) = value?.takeIf { it.isNotBlank() && it != "null" }.orEmpty()
/**
 * Every displayed time and the default date are computed in this fixed zone, whatever zone the
 * device is set to.
 */
private val plannerZone: ZoneId = ZoneId.of("Europe/Amsterdam")
/**
 * ofPattern without a locale uses the device's default locale, so the day and month abbreviations
 * follow the phone's language.
 */
private val plannerTime = DateTimeFormatter.ofPattern("EEE d MMM HH:mm")
/**
 * Tries two parsers in order. First it swaps spaces for "T", so a database-style "YYYY-MM-DD
 * HH:MM:SS+01:00" parses as an OffsetDateTime. If that throws, it tries Instant.parse. If both
 * fail, it returns the input unchanged, so an empty or malformed value is shown as it is.
 */
private fun localPlannerTime(value: String) = runCatching {
    OffsetDateTime.parse(value.replace(" ", "T")).atZoneSameInstant(plannerZone).format(plannerTime)
}.recoverCatching {
    Instant.parse(value).atZone(plannerZone).format(plannerTime)
}.getOrDefault(value)

/**
 * Gives every project and candidate block the same full-width outlined card, with 16dp padding and
 * 6dp spacing between children. The content lambda runs in ColumnScope, so callers can use column
 * modifiers.
 */
@Composable
private fun PlanningCandidateCard(content: @Composable ColumnScope.() -> Unit) =
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }

/**
 * Walks the array by index and keeps order. optString turns non-string entries into text, and
 * cleanJson then drops blank and "null" entries, so ["A", "", "B"] becomes ["A", "B"].
 */
private fun JSONArray.strings() =
    (0 until length()).mapNotNull { cleanJson(optString(it)).takeIf { value -> value.isNotBlank() } }

private fun JSONObject.stringList(name: String) = optJSONArray(name)?.strings().orEmpty()

/*
 * Helpers used by the screen, declared here and in PlanningCandidateActions.kt:
 *
 * fun cleanJson(value: String): String
 * fun JSONArray.strings(): List<String>
 * fun localPlannerTime(value: String): String
 * @Composable fun PlanningCandidateCard(content: @Composable ColumnScope.() -> Unit)
 * fun closeAction(actionCandidate: MutableState<JSONObject?>, actionMode: MutableState<String?>, unavailableReason: MutableState<String>, callbackNote: MutableState<String>)
 * fun dialCustomer(notice: MutableState<String?>, context: Context, phone: String)
 * fun emailCustomer(notice: MutableState<String?>, context: Context, email: String)
 * fun planCandidate(scope: CoroutineScope, notice: MutableState<String?>, busy: MutableState<Boolean>, token: String, suggestions: MutableState<JSONObject?>, flat: JSONObject)
 * fun loadSuggestions(scope: CoroutineScope, selected: MutableState<JSONObject?>, notice: MutableState<String?>, customDuration: MutableState<String>, deviates: MutableState<Boolean>, customNote: MutableState<String>, customDate: MutableState<String>, busy: MutableState<Boolean>, suggestions: MutableState<JSONObject?>, token: String)
 * fun searchProjects(scope: CoroutineScope, query: MutableState<String>, notice: MutableState<String?>, busy: MutableState<Boolean>, selected: MutableState<JSONObject?>, suggestions: MutableState<JSONObject?>, token: String, results: MutableState<JSONArray?>)
 * fun submitAction(scope: CoroutineScope, token: String, actionMode: MutableState<String?>, actionCandidate: MutableState<JSONObject?>, unavailableReason: MutableState<String>, notice: MutableState<String?>, unavailableScope: MutableState<String>, busy: MutableState<Boolean>, callbackNote: MutableState<String>, selected: MutableState<JSONObject?>, customDuration: MutableState<String>, deviates: MutableState<Boolean>, customNote: MutableState<String>, customDate: MutableState<String>, suggestions: MutableState<JSONObject?>, callbackDelayMinutes: MutableState<String>, callbackReason: MutableState<String>)
 */
@Composable
fun PlanningCandidateScreen(token: String) {
    // This scope is cancelled when the screen leaves composition, which also cancels any save or
    // booking launched from it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Every holder below is passed by reference into the helper functions. A write inside a helper
    // or coroutine recomposes this screen; no value is copied.
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<JSONArray?>(null) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val suggestions = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val deviates = remember { mutableStateOf(false) }
    val customDuration = remember { mutableStateOf("") }
    val customNote = remember { mutableStateOf("") }
    // Starts as today's date in the planner zone in ISO yyyy-MM-dd form, which matches the field
    // label. Selecting another project does not reset it.
    val customDate = remember { mutableStateOf(LocalDate.now(plannerZone).toString()) }
    // The dialog shows only while both actionCandidate and actionMode are non-null. actionMode is
    // set to "unavailable" or "callback" by the candidate card buttons.
    val actionCandidate = remember { mutableStateOf<JSONObject?>(null) }
    val actionMode = remember { mutableStateOf<String?>(null) }
    // Holds "slot" or "day". It is sent as the scope field and also picks the success notice in
    // saveUnavailable.
    val unavailableScope = remember { mutableStateOf("slot") }
    val unavailableReason = remember { mutableStateOf("") }
    // Holds one of the three reason codes offered in the dialog and is sent as reason_code. 104
    // holds the delay as digit text, which saveCallback parses.
    val callbackReason = remember { mutableStateOf("no_answer") }
    val callbackDelayMinutes = remember { mutableStateOf("30") }
    val callbackNote = remember { mutableStateOf("") }

    // Both checks are needed, because submitAction and the save functions read the candidate JSON
    // and return early when it is null.
    if (actionMode.value != null && actionCandidate.value != null) {
        AlertDialog(
            onDismissRequest = {
                if (!busy.value) {
                    closeAction(actionCandidate, actionMode, unavailableReason, callbackNote)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        submitAction(
                            scope, token, actionMode, actionCandidate, unavailableReason, notice,
                            unavailableScope, busy, callbackNote, selected, customDuration, deviates,
                            customNote, customDate, suggestions, callbackDelayMinutes, callbackReason
                        )
                    },
                    enabled = !busy.value
                ) { Text("Opslaan") }
            },
            dismissButton = {
                TextButton(
                    onClick = { closeAction(actionCandidate, actionMode, unavailableReason, callbackNote) },
                    enabled = !busy.value
                ) { Text("Annuleren") }
            },
            title = {
                Text(if (actionMode.value == "unavailable") "Niet beschikbaar" else "Later bellen")
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The scope radio pair and the reason field apply only to unavailability; the
                    // other branch holds the callback inputs.
                    if (actionMode.value == "unavailable") {
                        Row {
                            RadioButton(
                                selected = unavailableScope.value == "slot",
                                onClick = { unavailableScope.value = "slot" }
                            )
                            Text("Alleen dit voorgestelde tijdvak", Modifier.padding(top = 12.dp))
                        }
                        Row {
                            RadioButton(
                                selected = unavailableScope.value == "day",
                                onClick = { unavailableScope.value = "day" }
                            )
                            Text("Hele dag", Modifier.padding(top = 12.dp))
                        }
                        // Input is cut to 500 characters. saveUnavailable trims it and rejects a
                        // reason shorter than 2 characters.
                        OutlinedTextField(
                            value = unavailableReason.value,
                            onValueChange = { unavailableReason.value = it.take(500) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Reden (optioneel)") },
                            minLines = 2
                        )
                    } else {
                        // Each pair maps a reason code, which is stored and sent, to its Dutch
                        // label, which is shown.
                        for ((value, label) in listOf(
                            "no_answer" to "Neemt niet op",
                            "unreachable" to "Telefonisch niet bereikbaar",
                            "call_later" to "Later bellen"
                        )) {
                            Row {
                                RadioButton(
                                    selected = callbackReason.value == value,
                                    onClick = { callbackReason.value = value }
                                )
                                Text(label, Modifier.padding(top = 12.dp))
                            }
                        }
                        // Keeps digits only and at most 4 of them, so the field can hold up to
                        // 9999. saveCallback accepts only 5 to 1440: "90" schedules the callback
                        // 90 minutes from now, while "1500" is rejected with a notice.
                        OutlinedTextField(
                            value = callbackDelayMinutes.value,
                            onValueChange = { callbackDelayMinutes.value = it.filter(Char::isDigit).take(4) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Terugbellen over (minuten)") },
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = callbackNote.value,
                            onValueChange = { callbackNote.value = it.take(500) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Notitie (optioneel)") },
                            minLines = 2
                        )
                        // Only informs the user. This screen does nothing to remove the task.
                        Text(
                            "De taak verdwijnt automatisch als het voorgestelde tijdvak niet meer in de toekomst ligt of niet meer planbaar is.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        )
    }

    // The whole page scrolls as one column, so long result and candidate lists need no lazy list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "Vrije momenten · Planning",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Text("Zoek een klantopdracht en gebruik exact dezelfde planning_candidate v1-berekening als het plannerportaal.")
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Zoek opdracht") },
            singleLine = true
        )
        // Search is disabled while busy, so two requests never overlap in the shared busy and
        // notice state.
        Button(
            onClick = { searchProjects(scope, query, notice, busy, selected, suggestions, token, results) },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Zoeken") }
        // The same busy flag drives this bar and the enabled state of every action button on the
        // screen.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        notice.value?.let { message -> Text(message, color = MaterialTheme.colorScheme.primary) }
        // With no project selected the screen lists search results; once one is picked it shows
        // that project's details and the slot inputs instead.
        val current = selected.value
        if (current == null) {
            val array = results.value
            if (array != null) {
                // Entries that are not JSON objects are skipped rather than failing the render.
                for (index in 0 until array.length()) {
                    val row = array.optJSONObject(index) ?: continue
                    // Builds a one-line contact summary from the non-empty fields only. A name
                    // "A", an empty phone and an email "e" give "A · e".
                    val customerLine = listOf(
                        cleanJson(row.optString("customer_name")),
                        cleanJson(row.optString("customer_phone")),
                        cleanJson(row.optString("customer_email"))
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    val title = "${row.optString("project_number")} · ${row.optString("title")}"
                    // The status line is always present, while an empty city or contact line drops
                    // out before the newline join.
                    val details = listOf(
                        row.optString("city"),
                        customerLine,
                        if (row.optBoolean("already_planned")) "Heeft actieve afspraak" else "Nog te plannen"
                    ).filter { it.isNotBlank() }.joinToString("\n")
                    // Picking a result clears the suggestions, the notice and the deviation
                    // inputs, so no candidates or duration from the previous project carry over.
                    // customDate is kept.
                    WorkspaceCard(title, details) {
                        selected.value = row
                        suggestions.value = null
                        notice.value = null
                        deviates.value = false
                        customDuration.value = ""
                        customNote.value = ""
                    }
                }
            }
        } else {
            val row = current
            // Going back clears the selection, suggestions and notice. The deviation fields are
            // reset the next time a result is picked.
            TextButton(onClick = {
                selected.value = null
                suggestions.value = null
                notice.value = null
            }) { Text("Terug") }
            PlanningCandidateCard {
                Text(
                    "${row.optString("project_number")} · ${row.optString("title")}",
                    fontWeight = FontWeight.Bold
                )
                Text(
                    listOf(
                        cleanJson(row.optString("customer_name")),
                        cleanJson(row.optString("customer_phone")),
                        cleanJson(row.optString("customer_email"))
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                )
                if (row.optBoolean("already_planned")) {
                    Text(
                        "Deze opdracht heeft al een actieve afspraak.",
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
            // Projects that already have an active appointment get no deviation, date or search
            // controls, so no new slots can be requested for them here.
            val alreadyPlanned = row.optBoolean("already_planned", false)
            if (!alreadyPlanned) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Toggling deviation clears suggestions, so candidates computed under the
                    // other duration setting cannot be booked.
                    Checkbox(
                        checked = deviates.value,
                        onCheckedChange = {
                            deviates.value = it
                            suggestions.value = null
                        }
                    )
                    Text(
                        "Klus wijkt af van standaard",
                        Modifier.padding(top = 12.dp),
                        fontWeight = FontWeight.Bold
                    )
                }
                if (deviates.value) {
                    // Keeps digits only and at most 3 of them, so the custom duration ranges from
                    // empty to 999 minutes.
                    OutlinedTextField(
                        value = customDuration.value,
                        onValueChange = { customDuration.value = it.filter(Char::isDigit).take(3) },
                        label = { Text("Gerealiseerde/nieuwe duur in minuten") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = customNote.value,
                        onValueChange = { customNote.value = it.take(2000) },
                        label = { Text("Reden of opmerking (optioneel)") },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 3
                    )
                    Text(
                        "Deze duur wordt daadwerkelijk gebruikt voor route, agenda, crew en voertuigcontrole.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Cut to 10 characters, the length of yyyy-MM-dd. No format check is made here;
                // the text is passed to loadSuggestions as typed.
                OutlinedTextField(
                    value = customDate.value,
                    onValueChange = { customDate.value = it.take(10) },
                    label = { Text("Datum JJJJ-MM-DD") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Button(
                    onClick = {
                        loadSuggestions(
                            scope, selected, notice, customDuration, deviates, customNote,
                            customDate, busy, suggestions, token
                        )
                    },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Zoek vrije momenten") }
            }
        }
        // This block sits outside the selection branch, so loaded candidates show under whichever
        // view is active until suggestions is cleared.
        val items = suggestions.value?.optJSONArray("items")
        if (items != null) {
            for (index in 0 until items.length()) {
                val flat = items.optJSONObject(index) ?: continue
                val candidate = flat.optJSONObject("candidate")
                // Only version-1 candidates are parsed. Any other version gets a placeholder card
                // numbered from 1, so the third item reads "Voorstel 3".
                if (flat.optInt("candidate_version", 0) == 1 && candidate != null) {
                    // A missing sub-object is replaced by an empty JSONObject, so optString
                    // returns "" and the card still renders instead of failing.
                    val project = candidate.optJSONObject("project") ?: JSONObject()
                    val customer = candidate.optJSONObject("customer") ?: JSONObject()
                    val schedule = candidate.optJSONObject("schedule") ?: JSONObject()
                    val crew = candidate.optJSONObject("crew") ?: JSONObject()
                    val vehicles = candidate.optJSONObject("vehicles") ?: JSONObject()
                    val score = candidate.optJSONObject("score") ?: JSONObject()
                    val crewNames = crew.optJSONArray("employee_names")?.let { it.strings() } ?: emptyList()
                    val vehicleCodes = vehicles.optJSONArray("codes")?.let { it.strings() } ?: emptyList()
                    val reasons = candidate.optJSONArray("reasons")?.let { it.strings() } ?: emptyList()
                    PlanningCandidateCard {
                        // Start and end pass through localPlannerTime, so server timestamps appear
                        // as planner-zone times, or as raw text if they cannot be parsed.
                        Text(
                            "${project.optString("number")} · ${localPlannerTime(schedule.optString("starts_at"))} – ${localPlannerTime(schedule.optString("ends_at"))}",
                            fontWeight = FontWeight.Bold
                        )
                        // A missing fit score shows as 0.0 and a missing duration as 0, because of
                        // the optDouble and optInt defaults.
                        Text("Score ${score.optDouble("fit", 0.0)}/100 · ${schedule.optInt("duration_minutes")} min")
                        Text("Monteur(s): ${crewNames.joinToString(" + ")}")
                        Text("Wagen(s): ${vehicleCodes.joinToString(" + ")}")
                        if (reasons.isNotEmpty()) {
                            Text(reasons.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                        }
                        val phone = cleanJson(customer.optString("phone"))
                        val email = cleanJson(customer.optString("email"))
                        val name = cleanJson(customer.optString("name"))
                        // The contact line and its buttons appear only when at least one customer
                        // field has a value, and each button only for its own field.
                        if (name.isNotBlank() || phone.isNotBlank() || email.isNotBlank()) {
                            Text(
                                "Klant: " + listOf(name, phone, email).filter { it.isNotBlank() }.joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                if (phone.isNotBlank()) {
                                    OutlinedButton(
                                        onClick = { dialCustomer(notice, context, phone) },
                                        enabled = !busy.value
                                    ) { Text("Bellen") }
                                }
                                if (email.isNotBlank()) {
                                    OutlinedButton(
                                        onClick = { emailCustomer(notice, context, email) },
                                        enabled = !busy.value
                                    ) { Text("Mailen") }
                                }
                            }
                        }
                        // Storing the whole flat item, not just the candidate, keeps
                        // candidate_version available to the save functions. Setting both states
                        // opens the dialog on the next recomposition.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(
                                onClick = {
                                    actionCandidate.value = flat
                                    actionMode.value = "unavailable"
                                },
                                enabled = !busy.value
                            ) { Text("Niet beschikbaar") }
                            OutlinedButton(
                                onClick = {
                                    actionCandidate.value = flat
                                    actionMode.value = "callback"
                                },
                                enabled = !busy.value
                            ) { Text("Later bellen") }
                        }
                        // Shows only the first 12 characters of the candidate id followed by an
                        // ellipsis.
                        Text(
                            "candidate v${flat.optInt("candidate_version")} · ${flat.optString("candidate_id").take(12)}…",
                            style = MaterialTheme.typography.labelSmall
                        )
                        // Passes the flat item; planCandidate checks the version again before it
                        // sends anything.
                        Button(
                            onClick = { planCandidate(scope, notice, busy, token, suggestions, flat) },
                            enabled = !busy.value,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Inplannen") }
                    }
                } else {
                    PlanningCandidateCard {
                        Text("Voorstel ${index + 1} heeft een onbekende candidate-versie.")
                    }
                }
            }
        }
    }
}

// Only candidates in contract version 1 are understood; anything else asks for an app/API update.
private fun planCandidate(
    scope: CoroutineScope,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    token: String,
    suggestions: MutableState<JSONObject?>,
    response: JSONObject,
) {
    val candidate = response.optJSONObject("candidate")
    if (response.optInt("candidate_version", 0) != 1 || candidate == null) {
        notice.value = "Planningvoorstel heeft een onbekende contractversie. Vernieuw eerst de app/API."
        return
    }
    // A missing project or schedule returns without a notice, so the tap has no visible effect.
    val project = candidate.optJSONObject("project") ?: return
    val schedule = candidate.optJSONObject("schedule") ?: return
    val crew = candidate.optJSONObject("crew")
    val employeeIds = crew?.optJSONArray("employee_ids") ?: JSONArray()
    // A booking needs at least one employee id; an empty or missing array stops here with a notice
    // and nothing is sent.
    if (employeeIds.length() == 0) {
        notice.value = "Voorstel bevat geen geldige bemanning."
        return
    }
    val body = JSONObject()
        .put("starts_at", schedule.optString("starts_at"))
        .put("ends_at", schedule.optString("ends_at"))
        .put("employee_ids", employeeIds)
    // busy is set before launch, so every button is disabled from the moment of the tap until the
    // finally block runs.
    busy.value = true
    notice.value = "Voorstel opnieuw controleren en opslaan…"
    scope.launch {
        try {
            // The request runs on the IO dispatcher, and the state writes after it resume on the
            // scope's own dispatcher.
            withContext(Dispatchers.IO) { submitPlanningCandidate(project, body, token) }
            notice.value = "Afspraakvoorstel aangemaakt. Controleer hem in de centrale agenda."
            // Clearing suggestions on success removes the booked candidate's card, so it cannot be
            // tapped again.
            suggestions.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Uses the exception message when there is one; otherwise it falls back to "no longer
            // feasible".
            notice.value = "Niet ingepland: ${e.message ?: "het voorstel is niet meer haalbaar"}"
        } finally {
            busy.value = false
        }
    }
}

private fun dialCustomer(notice: MutableState<String?>, context: Context, raw: String) {
    // Keeps only digits and '+'. "+12 (3) 456-78" becomes "+12345678"; if nothing is left, a
    // notice is shown and no activity starts.
    val phone = raw.filter { it.isDigit() || it == '+' }
    if (phone.isBlank()) {
        notice.value = "Geen telefoonnummer beschikbaar."
        return
    }
    // ACTION_DIAL opens the dialer with the number filled in but does not place the call. If no
    // app handles the intent, the exception is caught and turned into a notice.
    runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
        .onFailure { notice.value = "Telefoon-app kon niet worden geopend." }
}

private fun emailCustomer(notice: MutableState<String?>, context: Context, email: String) {
    if (email.isBlank()) {
        notice.value = "Geen e-mailadres beschikbaar."
        return
    }
    runCatching {
        // Uri.fromParts encodes the address as the mailto scheme-specific part, so special
        // characters do not break the URI.
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)))
    }.onFailure { notice.value = "E-mailapp kon niet worden geopend." }
}

/**
 * customWork, customDescription and startDate receive the deviates, customNote and customDate
 * holders from submitAction and are passed on unchanged to loadSuggestions.
 */
internal fun saveUnavailable(
    scope: CoroutineScope,
    actionCandidate: MutableState<JSONObject?>,
    unavailableReason: MutableState<String>,
    notice: MutableState<String?>,
    unavailableScope: MutableState<String>,
    busy: MutableState<Boolean>,
    token: String,
    actionMode: MutableState<String?>,
    callbackNote: MutableState<String>,
    selected: MutableState<JSONObject?>,
    customDuration: MutableState<String>,
    customWork: MutableState<Boolean>,
    customDescription: MutableState<String>,
    startDate: MutableState<String>,
    suggestions: MutableState<JSONObject?>,
) {
    // Each guard returns without a notice when the candidate, project or schedule is missing.
    val response = actionCandidate.value ?: return
    val candidate = response.optJSONObject("candidate") ?: return
    val project = candidate.optJSONObject("project") ?: return
    val schedule = candidate.optJSONObject("schedule") ?: return
    val reason = unavailableReason.value.trim()
    // The reason is trimmed first, so "  a " counts as one character and is rejected.
    if (reason.length < 2) {
        notice.value = "Vul een reden in waarom de klant niet kan."
        return
    }
    // Sends the candidate's exact start and end together with the chosen scope, "slot" or "day",
    // and the trimmed reason.
    val body = JSONObject().put("starts_at", schedule.optString("starts_at")).put("ends_at", schedule.optString("ends_at")).put("scope", unavailableScope.value).put("reason", reason)
    busy.value = true; notice.value = "Klantbeschikbaarheid opslaan…"
    // On success the dialog is closed before the notice is set. The notice still reads
    // unavailableScope, which is not among closeAction's parameters. busy is reset before
    // loadSuggestions runs so the refresh can start, and on failure it is reset in the catch
    // block, which leaves the dialog open for another try.
    scope.launch { try { withContext(Dispatchers.IO) { submitUnavailable(project, body, token) }; closeAction(actionCandidate, actionMode, unavailableReason, callbackNote); notice.value = if (unavailableScope.value == "day") "Klant voor deze dag uitgesloten; voorstellen worden vernieuwd." else "Dit tijdvak uitgesloten; voorstellen worden vernieuwd."; busy.value = false; loadSuggestions(scope, selected, notice, customDuration, customWork, customDescription, startDate, busy, suggestions, token) } catch(e: CancellationException){throw e} catch(e: Exception){notice.value = "Uitsluiting kon niet worden opgeslagen: ${e.message ?: "onbekende fout"}"; busy.value = false} }
}

internal fun saveCallback(
    scope: CoroutineScope,
    selectedCandidate: MutableState<JSONObject?>,
    callbackMinutes: MutableState<String>,
    notice: MutableState<String?>,
    callbackReasonCode: MutableState<String>,
    callbackNote: MutableState<String>,
    busy: MutableState<Boolean>,
    token: String,
    actionMode: MutableState<String?>,
    unavailableReason: MutableState<String>,
) {
    val action = selectedCandidate.value ?: return
    val candidate = action.optJSONObject("candidate") ?: return
    val project = candidate.optJSONObject("project") ?: return
    val schedule = candidate.optJSONObject("schedule") ?: return
    // Unlike planCandidate, a missing crew object returns without a notice here.
    val crew = candidate.optJSONObject("crew") ?: return
    val employeeIds = crew.optJSONArray("employee_ids") ?: JSONArray()
    val minutes = callbackMinutes.value.toIntOrNull()
    if (employeeIds.length() == 0) {
        notice.value = "Voorstel bevat geen geldige bemanning."
        return
    }
    // Accepts 5 to 1440 minutes, which is 24 hours. Empty or non-numeric text parses to null and
    // gets the same notice.
    if (minutes == null || minutes !in 5..1440) {
        notice.value = "Kies een terugbeltermijn tussen 5 minuten en 24 uur."
        return
    }
    // The callback time is the device's current time plus the delay, expressed in the planner
    // zone. OffsetDateTime.toString gives ISO-8601 with its offset, so a 30-minute delay gives a
    // timestamp 30 minutes ahead.
    val callbackAt = OffsetDateTime.now(plannerZone).plusMinutes(minutes.toLong()).toString()
    // getString throws when the project has no id. The note is trimmed and sent even when it is
    // empty.
    val payload = JSONObject()
        .put("project_id", project.getString("id"))
        .put("starts_at", schedule.optString("starts_at"))
        .put("ends_at", schedule.optString("ends_at"))
        .put("employee_ids", employeeIds)
        .put("reason_code", callbackReasonCode.value)
        .put("note", callbackNote.value.trim())
        .put("callback_at", callbackAt)

    busy.value = true
    notice.value = "Terugbeltaak opslaan…"
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                sendCallback(payload, token)
            }
            // The dialog closes only on success; after a failure its inputs stay so the user can
            // adjust them and save again.
            closeAction(selectedCandidate, actionMode, unavailableReason, callbackNote)
            notice.value =
                "Terugbeltaak toegevoegd. Hij blijft alleen actief zolang dit tijdvak nog haalbaar is."
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            notice.value =
                "Terugbeltaak kon niet worden opgeslagen: " +
                        (error.message ?: "tijdvak niet meer haalbaar")
        } finally {
            busy.value = false
        }
    }
}

/**
 * Only reorders the shared holders into each save function's parameter order. Any mode other than
 * "unavailable" is saved as a callback.
 */
private fun submitAction(
    scope: CoroutineScope,
    token: String,
    actionMode: MutableState<String?>,
    actionCandidate: MutableState<JSONObject?>,
    unavailableReason: MutableState<String>,
    notice: MutableState<String?>,
    unavailableScope: MutableState<String>,
    busy: MutableState<Boolean>,
    callbackNote: MutableState<String>,
    selected: MutableState<JSONObject?>,
    customDuration: MutableState<String>,
    deviates: MutableState<Boolean>,
    customNote: MutableState<String>,
    customDate: MutableState<String>,
    suggestions: MutableState<JSONObject?>,
    callbackDelayMinutes: MutableState<String>,
    callbackReason: MutableState<String>,
) {
    if (actionMode.value == "unavailable") {
        saveUnavailable(scope, actionCandidate, unavailableReason, notice, unavailableScope, busy, token, actionMode, callbackNote, selected, customDuration, deviates, customNote, customDate, suggestions)
    } else {
        saveCallback(scope, actionCandidate, callbackDelayMinutes, notice, callbackReason, callbackNote, busy, token, actionMode, unavailableReason)
    }
}

// The key follows the slot, so a repeated tap or retry of the same proposal creates one appointment.
private fun submitPlanningCandidate(project: JSONObject, body: JSONObject, token: String): JSONObject {
    // The ids are read back as strings from the body built by planCandidate, and the same start
    // and end strings go into both the request and the key.
    val employeeIds = body.getJSONArray("employee_ids").let { ids -> (0 until ids.length()).map { ids.getString(it) } }
    return ApiClient.proposeAppointment(
        token, project.getString("id"), body.getString("starts_at"), body.getString("ends_at"), employeeIds,
        "candidate-${project.getString("id")}-${body.getString("starts_at")}-${body.getString("ends_at")}",
    )
}

/**
 * POSTs the body to the project's own unavailability path. saveUnavailable discards the returned
 * JSON.
 */
private fun submitUnavailable(project: JSONObject, body: JSONObject, token: String): JSONObject =
    ApiClient.request("/api/v1/projects/${project.getString("id")}/unavailability", "POST", body, token)

/**
 * Unlike unavailability, the project id travels in the payload rather than in the path.
 */
private fun sendCallback(payload: JSONObject, token: String): JSONObject =
    ApiClient.request("/api/v1/planning/callback-tasks", "POST", payload, token)
