/*
 * Builds one admin incident card from a JSON record and connects its three buttons to state owned
 * by the caller. Fields are read with optString and optInt, so a missing key hides that line
 * instead of throwing. Acknowledging and computing recovery options both run as coroutines in the
 * given scope. Closing only records which incident to close and clears the note, and sends nothing
 * itself.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Content of one incident card on the admin dashboard. */
@Composable
internal fun ColumnScope.AdminIncidentCardContent(
    incident: JSONObject,
    scope: CoroutineScope,
    token: String,
    incidentId: String,
    notice: MutableState<String?>,
    policy: MutableState<JSONObject?>,
    incidents: MutableState<JSONObject?>,
    incidentResolveNote: MutableState<String>,
    incidentResolveTarget: MutableState<JSONObject?>,
    optionResult: MutableState<JSONObject?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            incidentLabel(incident.optString("incident_type")),
            color = Navy,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.weight(1f)
        )
        // The chip always uses the orange colours, whatever the severity value.
        StatusChip(severityLabel(incident.optString("severity")), OrangeSoft, Orange)
    }
    // listOfNotNull drops every field that comes back blank or as "null", so only the fields that
    // are present render, always in this fixed order.
    listOfNotNull<String>(
        incident.optString("project_number").takeIf {
            // optString turns a JSON null into the text "null". For example, {"project_number":
            // null} yields "null", which is skipped here.
            it.isNotBlank() && it != "null"
        }?.let {
            "Opdracht $it · ${incident.optString("city")}"
        },
        incident.optString("employee_name").takeIf { it.isNotBlank() && it != "null" }?.let {
            "Monteur: $it"
        },
        incident.optString("vehicle_code").takeIf { it.isNotBlank() && it != "null" }?.let {
            "Wagen: $it"
        },
        incident.optString("service_date").takeIf { it.isNotBlank() && it != "null" }?.let {
            "Route: $it"
        })
        .forEach { Text(it, color = Navy, fontSize = 12.sp) }
    // optInt falls back to 0 for a missing or non-numeric count, which hides the line. A count of
    // 3 renders "3 toekomstige afspraak/afspraken geraakt".
    if (incident.optInt("affected_count", 0) > 0) Text(
        "${incident.optInt("affected_count")} toekomstige afspraak/afspraken geraakt",
        color = Orange,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
    incident.optString("notes").takeIf { it.isNotBlank() }
        ?.let { Text(it, color = Color.Gray, fontSize = 12.sp) }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Acknowledging is offered only while the status is exactly "open". Otherwise the close
        // button takes the whole row through its weight.
        if (incident.optString("status") == "open") OutlinedButton(
            onClick = {
                scope.launch {
                    // This launch has no try/catch, unlike the options request below.
                    AcknowledgeIncidentAction(
                        token,
                        incidentId,
                        notice,
                        scope,
                        policy,
                        incidents
                    ).run()
                }
            },
            modifier = Modifier.weight(1f),
            content = { Text("In behandeling nemen") }
        )
        // The note is reset before the target is set, so each incident's close form starts empty.
        OutlinedButton(
            onClick = {
                incidentResolveNote.value = ""
                incidentResolveTarget.value = incident
            },
            modifier = Modifier.weight(1f),
            content = { Text("Sluiten met notitie") }
        )
    }
    Button(
        onClick = {
            scope.launch {
                try {
                    // The options request runs on the IO dispatcher, and its result is assigned back in the
                    // scope's own context.
                    optionResult.value = withContext(Dispatchers.IO) {
                        // The request object is called through its invoke operator. Its result
                        // replaces any earlier optionResult.
                        PlanningOptionsRequest(
                            token,
                            incidentId
                        )()
                    }
                } catch (error: Exception) {
                    // On failure optionResult keeps its previous value. A null error message
                    // clears the notice.
                    notice.value = error.message
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        content = { Text("Herstelopties berekenen") }
    )
}
