/*
 * Renders the choice between two completion actions for a job, driven entirely by three
 * MutableState holders owned by the caller. Tapping a radio button or its label writes "reopen" or
 * "change" into completionAction. The reason text goes into completionActionReason and is cut to
 * length as it is typed. The error state is only read here and never set, so the caller must fill
 * it and clear it. Because every value is read during composition, a write from either side
 * recomposes the parts that show it.
 */
package nl.melvinor.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lets the user choose between reopening a completed job and amending its completion,
// with an optional error line and a reason field (max. 1000 characters).
@Composable
internal fun ProjectDetailCompletionContent(
    completionActionReason: MutableState<String>,
    completionActionError: MutableState<String?>,
    completionAction: MutableState<String?>,
) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // This note applies to both options and is shown above any error.
            Text("De bestaande oplevering blijft als historisch bewijs bewaard.", color = Color.Gray, fontSize = 13.sp)
                                    // Copying the state into a local val lets the null check
                                    // smart-cast it. A MutableState's value property cannot be
                                    // smart-cast.
                                    val error = completionActionError.value
                                    // A null error means nothing to show. When an error is set,
                                    // its spacer and bold red line push the options down by one
                                    // extra row.
                                    if (error != null) {
                                        Spacer(Modifier.height(8.dp))
                                        Text(error, color = Color.Red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                        // A null completionAction, as before any choice, leaves
                                        // both buttons unselected.
                                        RadioButton(
                                            selected = completionAction.value == "reopen",
                                            onClick = { completionAction.value = "reopen" }
                                        )
                                        // The label writes the same value as its radio button, so
                                        // tapping the text also selects the option. The vertical
                                        // padding enlarges the tap area.
                                        Text(
                                            "Klus heropenen",
                                            modifier = Modifier
                                                .clickable { completionAction.value = "reopen" }
                                                .padding(vertical = 8.dp)
                                        )
                                    }
                                    // This hint is only text. No geofence condition is checked in
                                    // this composable.
                                    Text(
                                        "Alleen mogelijk zolang de boorder nog binnen de klant-geofence is. De klus en route worden dan weer actief.",
                                        color = Color.Gray,
                                        fontSize = 12.sp
                                    )
                                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                        // The literals "reopen" and "change" are the only values
                                        // this code writes. Whoever reads completionAction must
                                        // compare against exactly these strings.
                                        RadioButton(
                                            selected = completionAction.value == "change",
                                            onClick = { completionAction.value = "change" }
                                        )
                                        Text(
                                            "Oplevering wijzigen",
                                            modifier = Modifier
                                                .clickable { completionAction.value = "change" }
                                                .padding(vertical = 8.dp)
                                        )
                                    }
                                    Text(
                                        "Kan ook buiten de klantlocatie of na de route. De originele oplevering blijft intact; de wijziging wordt alleen als aanvulling toegevoegd.",
                                        color = Color.Gray,
                                        fontSize = 12.sp
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    val actionReason = completionActionReason.value
                                    // take(1000) keeps at most the first 1000 characters. A
                                    // 1200-character paste stores only 1000, while shorter input
                                    // passes through unchanged. minLines = 2 keeps the field two
                                    // lines tall even when it is empty.
                                    OutlinedTextField(
                                        value = actionReason,
                                        onValueChange = { completionActionReason.value = it.take(1000) },
                                        modifier = Modifier.fillMaxWidth(),
                                        label = { Text("Toelichting") },
                                        minLines = 2,
                                    )
        }
}
