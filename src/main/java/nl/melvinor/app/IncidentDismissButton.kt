package nl.melvinor.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/** Knop die het toepassen afbreekt door het gekozen doel te wissen; uitgeschakeld tijdens het toepassen. */
@Composable
internal fun IncidentDismissButton(
    incidentApplying: MutableState<Boolean>,
    incidentApplyTarget: MutableState<JSONObject?>,
) {
    // Blocked while applying, so the target stays set during a running request.
    val canDismiss = !incidentApplying.value
    val onDismiss: () -> Unit = remember {
        {
            // Only the target is cleared. Any calculated option result stays.
            incidentApplyTarget.value = null
        }
    }
    TextButton(
        onClick = onDismiss,
        enabled = canDismiss,
    ) {
        Text("Annuleren")
    }
}
