package nl.melvinor.app

import android.net.Uri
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

private val employeeTabs = listOf("Overzicht", "Werkweek", "Beschikbaarheid", "Voertuig", "Inventaris")

/**
 * One employee's administration: the tabs loadEmployeeDetails reads and the changes it offers,
 * each confirmed before saveEmployeeChange sends it.
 */
@Composable
fun EmployeeDetailScreen(token: String, employeeId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val employeePath = "/api/v1/employees/${Uri.encode(employeeId)}"
    val tab = remember { mutableIntStateOf(0) }
    val revision = remember { mutableIntStateOf(0) }
    val pending = remember { mutableStateOf<EmployeeChange?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    var details by remember { mutableStateOf<Triple<JSONObject, Set<String>, JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var day by remember { mutableIntStateOf(1) }
    var start by remember { mutableStateOf("07:30") }
    var end by remember { mutableStateOf("16:30") }
    var absenceStart by remember { mutableStateOf("") }
    var absenceEnd by remember { mutableStateOf("") }
    var absenceReason by remember { mutableStateOf("Vakantie") }
    BackHandler(onBack = onBack)
    LaunchedEffect(token, employeeId, tab.intValue, revision.intValue) {
        try {
            details = withContext(Dispatchers.IO) { loadEmployeeDetails(token, employeePath, employeeId, tab) }
            error = null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (cause: Exception) {
            error = if (cause is ApiClient.ApiHttpException) "Gegevens konden niet worden geladen. Vernieuw het overzicht." else cause.message
        }
    }
    // A checked input becomes the pending change; a refused input shows its reason instead.
    fun propose(build: () -> EmployeeChange) {
        try {
            pending.value = build()
            notice.value = null
        } catch (cause: Exception) {
            notice.value = cause.message
        }
    }
    val worker = details?.first
    val related = details?.third ?: JSONObject()
    val name = worker?.optString("display_name").orEmpty()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextButton(onBack) { Text("Terug") }
        Text(name.ifBlank { "Monteur" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        ScrollableTabRow(selectedTabIndex = tab.intValue) {
            employeeTabs.forEachIndexed { index, title ->
                Tab(selected = tab.intValue == index, onClick = { tab.intValue = index; pending.value = null }, text = { Text(title) })
            }
        }
        error?.let { WarningBox(it) }
        notice.value?.let { InfoBox(it) }
        pending.value?.let { change ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(change.title, fontWeight = FontWeight.Bold)
                    Text(change.effect)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            {
                                saving.value = true
                                scope.launch { saveEmployeeChange(change, token, pending, notice, revision, saving) }
                            },
                            enabled = !saving.value,
                        ) { SavingLabel(saving) }
                        TextButton({ pending.value = null }, enabled = !saving.value) { Text("Annuleren") }
                    }
                }
            }
        }
        if (worker == null) return@Column
        when (tab.intValue) {
            0 -> {
                LabelValue("Code", worker.optString("employee_code"))
                LabelValue("Status", if (!worker.optBoolean("active")) "Niet actief" else if (worker.optBoolean("work_suspended")) "Werk opgeschort" else "Actief")
                LabelValue("Telefoon", worker.optString("phone").takeUnless { it.isBlank() || it == "null" } ?: "—")
                LabelValue("Voertuig", worker.optString("vehicle_code").takeUnless { it.isBlank() || it == "null" } ?: "Geen")
                related.optJSONObject("availability")?.optJSONArray("items").rows()
                    .firstOrNull { it.optString("employee_id") == employeeId }
                    ?.let { LabelValue("Vandaag beschikbaar", if (it.optBoolean("available_today")) "Ja" else "Nee") }
                related.optJSONObject("workProfile")?.let { profile ->
                    val codes = profile.optJSONArray("work_codes") ?: JSONArray()
                    LabelValue("Werkcodes", (0 until codes.length()).joinToString(", ") { codes.optString(it) }.ifBlank { "—" })
                }
                val openIncidentCount = related.optJSONObject("incidents")?.optJSONArray("items").rows()
                    .count { it.optString("employee_id") == employeeId && it.optString("status") != "resolved" }
                if (related.has("incidents")) LabelValue("Open meldingen", openIncidentCount.toString())
                related.optJSONObject("live")?.optJSONArray("items").rows()
                    .firstOrNull { it.optString("employee_id") == employeeId }
                    ?.let { row -> OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { LiveCardContent(row) } } }
            }
            1 -> related.optJSONObject("workweek")?.let { workweek ->
                val days = workweek.optJSONArray("days").rows()
                employeeDayNames.forEachIndexed { index, dayName ->
                    val row = days.firstOrNull { it.optInt("weekday") == index + 1 }
                    LabelValue(dayName, row?.let { "${it.optString("start")}–${it.optString("end")}" } ?: "Vrij")
                }
                SectionTitle("Werkdag wijzigen")
                // Two rows of day buttons, so all seven fit on a narrow phone.
                employeeDayNames.chunked(4).forEachIndexed { part, names ->
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        names.forEachIndexed { index, dayName ->
                            val weekday = part * 4 + index + 1
                            TextButton({ day = weekday }) { Text(dayName.take(2), fontWeight = if (day == weekday) FontWeight.Bold else FontWeight.Normal) }
                        }
                    }
                }
                OutlinedTextField(start, { start = it }, Modifier.fillMaxWidth(), label = { Text("Begintijd") }, singleLine = true)
                OutlinedTextField(end, { end = it }, Modifier.fillMaxWidth(), label = { Text("Eindtijd") }, singleLine = true)
                OutlinedButton({
                    propose {
                        val (from, until) = employeeWorkTimes(start, end)
                        val next = JSONArray()
                        days.filter { it.optInt("weekday") != day }.forEach { next.put(it) }
                        next.put(JSONObject().put("weekday", day).put("start", from).put("end", until))
                        EmployeeChange(
                            "Werkweek wijzigen",
                            "$name werkt op ${employeeDayNames[day - 1].lowercase()} van $from tot $until.",
                            "$employeePath/workweek",
                            "PUT",
                            JSONObject().put("days", next).put("expected_version", workweek.optInt("version")),
                        )
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("Werkdag opslaan") }
            } ?: Text("Geen rechten om de werkweek te bekijken.")
            2 -> related.optJSONObject("availability")?.let { availability ->
                val row = availability.optJSONArray("items").rows().firstOrNull { it.optString("employee_id") == employeeId }
                LabelValue("Vandaag beschikbaar", if (row?.optBoolean("available_today") == true) "Ja" else "Nee")
                val absences = row?.optJSONArray("absences").rows()
                if (absences.isEmpty()) Text("Geen afwezigheid geregistreerd.")
                absences.forEach { LabelValue(it.optString("reason"), "${it.optString("starts_on")} t/m ${it.optString("ends_on")} · ${statusLabel(it.optString("status"))}") }
                SectionTitle("Afwezigheid registreren")
                OutlinedTextField(absenceStart, { absenceStart = it }, Modifier.fillMaxWidth(), label = { Text("Van (dd-mm-jjjj)") }, singleLine = true)
                OutlinedTextField(absenceEnd, { absenceEnd = it }, Modifier.fillMaxWidth(), label = { Text("Tot en met (leeg = onbepaald)") }, singleLine = true)
                OutlinedTextField(absenceReason, { absenceReason = it }, Modifier.fillMaxWidth(), label = { Text("Reden") }, singleLine = true)
                OutlinedButton({
                    propose {
                        val (from, until) = employeeAbsenceDates(absenceStart, absenceEnd)
                        EmployeeChange(
                            "Afwezigheid registreren",
                            "$name is afwezig vanaf $absenceStart${if (until == null) " (onbepaald)" else " tot en met $absenceEnd"}: $absenceReason.",
                            "$employeePath/absences",
                            "POST",
                            JSONObject().put("starts_at", from).put("ends_at", until ?: JSONObject.NULL).put("reason", absenceReason),
                        )
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("Afwezigheid opslaan") }
            } ?: Text("Geen rechten om de beschikbaarheid te bekijken.")
            3 -> related.optJSONObject("vehicleAssignment")?.let { assignment ->
                val current = assignment.optJSONObject("vehicle")
                LabelValue("Huidige wagen", current?.let { "${it.optString("code")} · ${it.optString("name")}" } ?: "Geen")
                assignment.optJSONArray("vehicles").rows().filter { it.optString("id") != current?.optString("id") }.forEach { vehicle ->
                    WorkspaceCard("${vehicle.optString("code")} · ${vehicle.optString("name")}", vehicleOperationalLabel(vehicle.optString("operational_status"))) {
                        pending.value = EmployeeChange(
                            "Voertuig toewijzen",
                            "${vehicle.optString("code")} wordt de wagen van $name.",
                            "$employeePath/vehicle",
                            "PUT",
                            JSONObject().put("vehicle_id", vehicle.optString("id")).put("expected_version", assignment.optInt("version")),
                        )
                    }
                }
                if (current != null) OutlinedButton({
                    pending.value = EmployeeChange(
                        "Voertuig ontkoppelen",
                        "$name heeft daarna geen vaste wagen.",
                        "$employeePath/vehicle",
                        "PUT",
                        JSONObject().put("vehicle_id", JSONObject.NULL).put("expected_version", assignment.optInt("version")),
                    )
                }, modifier = Modifier.fillMaxWidth()) { Text("Voertuig ontkoppelen") }
            } ?: Text("Geen rechten om voertuigen te bekijken.")
            else -> related.optJSONObject("inventory")?.let { inventory ->
                val items = inventory.optJSONArray("items").rows()
                if (items.isEmpty()) Text("Geen voorraad geregistreerd.")
                items.forEach { LabelValue(it.optString("name"), "${it.optString("free_quantity")} ${it.optString("unit")} vrij") }
            } ?: Text("Geen rechten om de inventaris te bekijken.")
        }
    }
}
