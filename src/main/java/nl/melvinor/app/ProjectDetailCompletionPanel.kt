/*
 * Renders the block shown for a completed job into the caller's column. It offers either a green
 * button that hands the pending amendment id to onAmendment, or an outlined button that opens the
 * caller's status dialog. That dialog lives elsewhere: this panel only writes the four shared
 * states that it reads.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A pending amendment takes precedence. Otherwise the only action offered is the planning status
 * change.
 */
@Composable fun ColumnScope.ProjectDetailCompletionPanel(pendingAmendmentId: String?, onAmendment: (String) -> Unit, completionAction: MutableState<String?>, completionActionReason: MutableState<String>, completionActionError: MutableState<String?>, showCompletionActionDialog: MutableState<Boolean>) {
    if (pendingAmendmentId != null) {
        // The button passes the id that was current when the panel was composed. Both buttons keep
        // a minimum height of 48dp.
        Text("Wijziging klaar om als aanvulling op de originele oplevering vast te leggen.", color = Color.Gray, fontSize = 13.sp); Spacer(Modifier.height(8.dp)); Button(onClick = { onAmendment(pendingAmendmentId) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), colors = ButtonDefaults.buttonColors(Green), shape = RoundedCornerShape(9.dp)) {
            Text("Opmerking bijvoegen")
        }
    } else {
        // No completion button is offered here. The only path forward is the planning status
        // dialog.
        Text("Deze klus is opgeleverd. Een tweede oplevering is geblokkeerd.", color = Color.Gray, fontSize = 13.sp); Spacer(Modifier.height(8.dp))
        // Action, reason and error are cleared before the dialog opens, so it never shows values
        // left over from an earlier attempt.
        OutlinedButton(onClick = { completionAction.value = null; completionActionReason.value = ""; completionActionError.value = null; showCompletionActionDialog.value = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = RoundedCornerShape(9.dp)) { Text("Status bewerken door planning") }
    }
}
