/*
 * Browses day routes in two levels: the list of all routes, and the stops of one chosen route. One
 * effect keyed by routeId loads the list when no route is chosen and that route's day otherwise.
 * Choosing a card sets routeId, and the back button clears it, which loads the list again. Each
 * stop card receives calendarTarget and projectTarget, so a stop's buttons can set those targets
 * for the caller.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Day routes per date and technician; a chosen route lists its stops, whose buttons fill the targets. */
@Composable
fun DayRoutesScreen(token: String, calendarTarget: MutableState<Pair<String, String>?>, projectTarget: MutableState<String?>) {
    var routes by remember { mutableStateOf<JSONObject?>(null) }
    var routeId by remember { mutableStateOf<String?>(null) }
    var day by remember { mutableStateOf<JSONObject?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // Keyed by routeId, so choosing or leaving a route cancels the other load. Clearing day first
    // makes the progress bar show instead of the previous route's stops.
    LaunchedEffect(token, routeId) {
        try {
            val id = routeId
            if (id == null) routes = withContext(Dispatchers.IO) { routeModulesRequest(token) }
            else { day = null; day = withContext(Dispatchers.IO) { routeDaysRequest(id, token) } }
            // A successful load clears an earlier error, but only after the data has arrived.
            message = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            message = "Dagroutes konden niet worden geladen: ${error.message ?: "onbekende fout"}"
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Dagroutes", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val current = day
        if (routeId == null) {
            val items = routes?.optJSONArray("items")
            // The bar shows only while there is neither data nor an error, so a failed first load
            // shows just the message.
            if (items == null && message == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (items != null && items.length() == 0) Text("Geen dagroutes gevonden.")
            for (index in 0 until (items?.length() ?: 0)) {
                // The loop range is 0 when items is null, so the !! is reached only for a non-null
                // array.
                val row = items!!.optJSONObject(index) ?: continue
                WorkspaceCard(
                    "${row.optString("service_date")} · ${row.optString("employee_name")}",
                    "${statusLabel(row.optString("status"))} · ${row.optInt("completed_count")}/${row.optInt("stop_count")} stops",
                ) { routeId = row.optString("id") }
            }
        } else {
            // routes is kept, so the old list stays visible while the effect fetches it again.
            TextButton(onClick = { routeId = null; day = null }) { Text("← Dagroutes") }
            if (current == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            else {
                // A missing route object is replaced by an empty one, so the header shows blank
                // text rather than failing.
                val route = current.optJSONObject("route") ?: JSONObject()
                Text("${route.optString("service_date")} · ${route.optString("employee_name")}", fontWeight = FontWeight.Bold)
                val stops = current.optJSONArray("stops")
                if (stops == null || stops.length() == 0) Text("Geen stops op deze route.")
                for (index in 0 until (stops?.length() ?: 0)) {
                    val stop = stops!!.optJSONObject(index) ?: continue
                    // The route is passed with each stop, so the card has the route's data next to
                    // the stop's own.
                    OutlinedCard(Modifier.fillMaxWidth()) { RouteRegisterCardContent(stop, route, calendarTarget, projectTarget) }
                }
            }
        }
    }
}
