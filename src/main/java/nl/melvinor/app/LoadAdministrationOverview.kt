/*
 * Starts refreshAdministrationReports in the given scope with the token and the reports and error
 * states, then returns without waiting for it to finish.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

suspend fun loadAdministrationOverview(
    scope: CoroutineScope,
    token: String,
    reports: MutableState<JSONObject>,
    error: MutableState<String?>,
) {
    // The overview's refresh, launched in the given scope.
    scope.launch { refreshAdministrationReports(token, reports, error) }
}
