/*
 * Renders one incident option as a card inside a column: its title, rationale and approval status,
 * then either one button per employee or vehicle choice or a note that the step is manual. Each
 * button reads the shared incidentApplying flag and passes the result, action, chosen item and the
 * target and reason states to its stage helper.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import org.json.JSONObject

@Composable
fun ColumnScope.IncidentCard(option: JSONObject, result: JSONObject, incidentApplying: MutableState<Boolean>, incidentApplyTarget: MutableState<JSONObject?>, incidentApplyReason: MutableState<String>) {
    Column(Modifier.padding(11.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Both apostrophe forms are replaced, so a title written with either the typographic or
        // the straight quote gets the same wording.
        Text(option.optString("title").replace("ETA’s", "aankomsttijden").replace("ETA's", "aankomsttijden"), color = Navy, fontWeight = FontWeight.ExtraBold)
        Text(option.optString("rationale"), fontSize = 12.sp)
        Text(if (option.optBoolean("requires_human_approval")) "Voorstel · planner moet vervolgactie bevestigen" else "Systeemadvies · nog niet uitgevoerd", fontSize = 11.sp, color = Color.Gray)
        // Buttons appear only when the option allows applying and passes its hard constraints; if
        // either flag is false, or the action is another value, the manual note is shown.
        val applySupported = option.optBoolean("apply_supported") && option.optBoolean("hard_constraints_ok")
        val action = option.optString("action")
        val payload = option.optJSONObject("payload")
        if (applySupported && action == "reassign_employee") {
            val candidates = payload?.optJSONArray("candidate_employees")
            // A missing payload or candidate list shows no buttons and no manual note, and entries
            // that are not objects are skipped.
            if (candidates != null) for (j in 0 until candidates.length()) {
                val candidate = candidates.optJSONObject(j) ?: continue
                // The value returned by the stage helper is invoked right away on click, and every
                // button stays disabled while incidentApplying is true.
                OutlinedButton(enabled = !incidentApplying.value, onClick = { StageEmployeeChoice(result, action, candidate, incidentApplyTarget, incidentApplyReason)() }, modifier = Modifier.fillMaxWidth()) { Text("Gebruik ${candidate.optString("display_name")}") }
            }
        } else if (applySupported && action == "swap_vehicle") {
            val vehicles = payload?.optJSONArray("vehicles")
            if (vehicles != null) for (j in 0 until vehicles.length()) {
                val vehicle = vehicles.optJSONObject(j) ?: continue
                // Blank parts and the text null are dropped, so code V7 with no name gives the
                // label V7 rather than V7 · null.
                val label = listOf(vehicle.optString("code"), vehicle.optString("name")).filter { it.isNotBlank() && it != "null" }.joinToString(" · ")
                OutlinedButton(enabled = !incidentApplying.value, onClick = { StageVehicleChoice(result, action, vehicle, label, incidentApplyTarget, incidentApplyReason)() }, modifier = Modifier.fillMaxWidth()) { Text("Kies $label") }
            }
        } else Text("Handmatige vervolgactie · deze optie wordt niet automatisch uitgevoerd.", fontSize = 11.sp, color = Color.Gray)
    }
}
