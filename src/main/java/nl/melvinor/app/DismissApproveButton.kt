/*
 * Shows a cancel button that only sets approveTarget to null, with no API call and no other state
 * change.
 */
package nl.melvinor.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun DismissApproveButton(
    approveTarget: MutableState<JSONObject?>,
) {
    TextButton(onClick = { approveTarget.value = null }) {
        Text("Annuleren")
    }
}
