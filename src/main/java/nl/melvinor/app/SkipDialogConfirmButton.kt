/*
 * Confirms a job skip by sending a job_skipped event with the reason code, resolution and trimmed
 * note through projectDetailScreenWorkEvent.
 */
package nl.melvinor.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import nl.melvinor.app.data.local.OfflineStore
import org.json.JSONObject

/**
 * token may be null and is passed on unchanged. Messages from the event go to onMessage, so the
 * dialog stays open while the send fails.
 */
@Composable fun SkipDialogConfirmButton(skipReasonCode: String?, skipResolution: String?, skipNote: String, db: OfflineStore, appointmentId: String, projectId: String, onMessage: (String) -> Unit, scope: CoroutineScope, token: String?, showSkipDialog: MutableState<Boolean>, onBack: () -> Unit, canSubmit: Boolean) {
    // Both reason code and resolution are required even when enabled. The dialog closes and
    // navigates back only through the event callback.
    TextButton(enabled = canSubmit, onClick = {
        val code = skipReasonCode ?: return@TextButton
        val resolution = skipResolution ?: return@TextButton
        projectDetailScreenWorkEvent(
            db, appointmentId, projectId, onMessage, scope, token, "job_skipped",
            JSONObject()
                .put("reason_code", code)
                .put("resolution", resolution)
                .put("note", skipNote.trim())
        ) { showSkipDialog.value = false; onBack() }
    }) { Text("Overslaan verzenden") }
}
