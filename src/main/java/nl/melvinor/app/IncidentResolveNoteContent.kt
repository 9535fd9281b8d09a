/*
 * Shows a resolve form for one incident. It has a one-line summary built from the target's JSON
 * fields, a text field bound to the shared note state, and a gray notice beneath them.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun IncidentResolveNoteContent(
    target: JSONObject,
    incidentResolveNote: MutableState<String>,
    label: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Joins the summary parts that remain with " · ". For example, if the employee name is
        // missing, the line becomes project number · incident label.
        Text(
            listOf(
                target.optString("project_number"),
                target.optString("employee_name"),
                incidentLabel(target.optString("incident_type")),
            ).filter {
                // optString yields the literal "null" for JSON null values
                it.isNotBlank() && it != "null"
            }.joinToString(" · ")
        )
        OutlinedTextField(
            incidentResolveNote.value,
            { incidentResolveNote.value = it.take(1000) },
            Modifier.fillMaxWidth(),
            label = label,
            minLines = 2,
        )
        // The fixed Dutch notice says only the report is closed and customer appointments are not
        // changed.
        Text(
            "Dit sluit alleen de melding. Klantafspraken worden niet automatisch aangepast.",
            color = Color.Gray,
            fontSize = 12.sp,
        )
    }
}
