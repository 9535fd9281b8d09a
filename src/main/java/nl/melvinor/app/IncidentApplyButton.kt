/*
 * Shows a button that sends the chosen recovery action for an incident to the server and then
 * reloads the planning. All state is held in MutableState holders owned by the caller. While the
 * request runs, incidentApplying disables the button and changes its label, and it is reset in
 * finally. On both success and failure the button clears the selected target and option result,
 * writes a notice and calls refreshPlanning.
 */
package nl.melvinor.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

/** Knop die de gekozen herstelactie gecontroleerd toepast en daarna de planning vernieuwt. */
@Composable
internal fun IncidentApplyButton(
    target: JSONObject,
    scope: CoroutineScope,
    token: String,
    incidentApplying: MutableState<Boolean>,
    incidentApplyReason: MutableState<String>,
    incidentApplyTarget: MutableState<JSONObject?>,
    optionResult: MutableState<JSONObject?>,
    notice: MutableState<String?>,
    policy: MutableState<JSONObject?>,
    incidents: MutableState<JSONObject?>,
) {
    // The trimmed reason must be at least five characters, so "  ok  " keeps the button disabled.
    val canApplyAny =
        !incidentApplying.value && incidentApplyReason.value.trim().length >= 5
    // The lambda is rebuilt only when target, scope or token change; it reads the reason at click
    // time, so it still sees the latest text.
    val onApply: () -> Unit = remember(target, scope, token) {
        {
            // Set before launching so the next recomposition disables the button and blocks a
            // second submit.
            incidentApplying.value = true
            scope.launch {
                try {
                    try {
                        // getString throws if a key is missing, and that error lands in the
                        // generic catch below.
                        withContext(Dispatchers.IO) {
                            ApiClient.applyIncidentOption(
                                token,
                                target.getString("incident_id"),
                                target.getString("run_id"),
                                target.getString("action"),
                                target.getString("selected_id"),
                                incidentApplyReason.value.trim(),
                                target.getString("request_id"),
                            )
                        }
                        incidentApplyTarget.value = null
                        optionResult.value = null
                        notice.value =
                            "Herstelactie toegepast en opnieuw gecontroleerd. Controleer de planning en sluit het incident pas als alles klopt."
                        refreshPlanning(
                            scope,
                            token,
                            policy,
                            incidents,
                            notice
                        )
                    } catch (e: CancellationException) {
                        // Annulering doorgeven; alleen echte fouten melden.
                        throw e
                    } catch (e: Exception) {
                        // HTTP 409 gets its own message, telling the user to compute new options;
                        // every other failure asks for a refresh first.
                        notice.value =
                            if (e is ApiClient.ApiHttpException && e.statusCode == 409)
                                "Herstelactie niet toegepast: planning is gewijzigd of deze optie is niet meer veilig. Bereken nieuwe herstelopties."
                            else
                                "Herstelactie kon niet veilig worden bevestigd. Vernieuw en controleer de planning voordat je opnieuw probeert."
                        // Clearing the option and target also on failure forces a fresh choice
                        // before any retry.
                        optionResult.value = null
                        incidentApplyTarget.value = null
                        refreshPlanning(
                            scope,
                            token,
                            policy,
                            incidents,
                            notice
                        )
                    }
                } finally {
                    // Runs on success, error and cancellation alike, so the button is never left
                    // disabled.
                    incidentApplying.value = false
                }
            }
        }
    }
    TextButton(
        onClick = onApply,
        enabled = canApplyAny,
    ) {
        Text(
            text = if (incidentApplying.value) "Controleren…" else "Ja, gecontroleerd toepassen"
        )
    }
}
