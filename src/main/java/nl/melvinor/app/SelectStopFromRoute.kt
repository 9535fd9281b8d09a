/*
 * Swaps the selected stop for the stop in routeJson's stops that has the same appointment_id, so
 * the selection shows fresh data. Nothing changes when there is no id or no match.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun selectStopFromRoute(selectedStop: MutableState<JSONObject?>, routeJson: MutableState<JSONObject?>) {
    val selected = selectedStop.value?.optString("appointment_id").orEmpty()
    if (selected.isBlank()) return
    val stops = routeJson.value?.optJSONArray("stops") ?: return
    for (i in 0 until stops.length()) {
        val stop = stops.optJSONObject(i) ?: continue
        if (stop.optString("appointment_id") == selected) {
            selectedStop.value = stop
            return
        }
    }
}
