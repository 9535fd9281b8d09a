/*
 * Shows a dialog with four incident codes as radio rows and an optional note capped at 1000
 * characters. On confirm, it sends a planning incident on the IO dispatcher. While the request
 * runs, busy disables the confirm button. On success it reports a message and dismisses. On
 * failure it re-enables the button and reports the error text through onMessage.
 */
package nl.melvinor.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

/**
 * Reports a problem on a stop, or on the whole route when stop is null, to the planning. The stop
 * (project number, customer, address) goes in front of the note, since the incident carries only
 * type, severity and notes. Cancelling creates nothing.
 */
@Composable
fun ProblemReportDialog(token: String, stop: JSONObject?, onDismiss: () -> Unit, onMessage: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // traffic_delay is preselected, so a code is always chosen when the user confirms.
    var type by remember { mutableStateOf("traffic_delay") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Blank fields and the literal "null" are dropped, and the rest are joined with " · ". For
    // example, "P1", "" and "Straat 1" give "P1 · Straat 1". The result is null when there is no
    // stop and empty when none of the fields hold text.
    val where = stop?.let { s -> listOf("project_number", "customer_name", "address").map { s.optString(it) }.filter { it.isNotBlank() && it != "null" }.joinToString(" · ") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Probleem melden") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                where?.let { Text(it) }
                listOf("traffic_delay", "vehicle_breakdown", "job_overrun", "material_shortage").forEach { code ->
                    Row(Modifier.fillMaxWidth().clickable { type = code }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(type == code, { type = code }); Text(incidentLabel(code))
                    }
                }
                // take(1000) also truncates pasted text, so the note never exceeds 1000
                // characters.
                OutlinedTextField(note, { note = it.take(1000) }, Modifier.fillMaxWidth(), label = { Text("Toelichting") })
            }
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                busy = true
                val notes = listOfNotNull(where?.takeIf { it.isNotBlank() }, note.trim().takeIf { it.isNotBlank() }).joinToString(": ").ifBlank { null }
                scope.launch {
                    try {
                        // The notes were joined with ": " just before the launch. For example,
                        // where "P1" and note "file" give "P1: file", and two blanks send null.
                        withContext(Dispatchers.IO) { ApiClient.createPlanningIncident(token, type, notes = notes) }
                        onMessage("Melding ${incidentLabel(type)} doorgegeven aan de planning")
                        onDismiss()
                    } catch (error: Exception) {
                        // Busy is reset only on failure, because on success the dialog is
                        // dismissed.
                        busy = false
                        // An error without a message leaves the text after the colon empty.
                        onMessage("Melding niet verzonden: ${error.message.orEmpty()}")
                    }
                }
            }) { Text("Melding opslaan") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Annuleren") } },
    )
}
