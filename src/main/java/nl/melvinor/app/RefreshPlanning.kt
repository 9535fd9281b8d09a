/*
 * Launches a coroutine that fetches the planning policy and then the incidents, each on
 * Dispatchers.IO, into nullable states, and clears or sets a shared notice.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun refreshPlanning(
    scope: CoroutineScope,
    token: String,
    policy: MutableState<JSONObject?>,
    incidents: MutableState<JSONObject?>,
    notice: MutableState<String?>,
) = scope.launch {
    try {
        // If the policy call throws, neither state changes and the incidents are never requested.
        policy.value = withContext(Dispatchers.IO) { fetchPlanningPolicy(token) }
        // If only this call throws, the new policy stays while the incidents keep their old value.
        incidents.value = withContext(Dispatchers.IO) { fetchPlanningIncidents(token) }
        // The notice is cleared only after both calls have succeeded.
        notice.value = null
    } catch (e: Exception) {
        notice.value = e.message
    }
}
