package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun loadAdministrationOverview(
    scope: CoroutineScope,
    token: String,
    reports: MutableState<JSONObject>,
    error: MutableState<String?>,
) {
    // All four arguments pass unchanged to refreshAdministrationOverview.
    refreshAdministrationOverview(scope, token, reports, error)
}
