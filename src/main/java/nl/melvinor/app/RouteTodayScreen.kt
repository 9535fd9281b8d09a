/*
 * Draws the day route from a response holding a "route" object and a "stops" array, and passes
 * route or stop ids out through callbacks. The route status decides which route buttons appear.
 * nextRouteStop searches the stops in a wrap-around order for the next open one, and
 * routeStatusLabel adds the route states before falling back to statusLabel.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.OffsetDateTime
import nl.melvinor.app.data.local.OfflineStorageStats
import org.json.JSONObject

/**
 * The technician's day: route status, its stops in route order, the offline queue and the route
 * actions. Starting hands on the first open stop as the next appointment.
 */
@Composable
fun RouteTodayScreen(
    route: JSONObject?,
    pending: Int,
    failed: Int,
    stats: OfflineStorageStats,
    onSync: () -> Unit,
    onOpen: (String) -> Unit,
    onIncident: () -> Unit,
    onStart: (String, String?) -> Unit,
    onStop: (String) -> Unit,
) = Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    val day = route?.optJSONObject("route")
    // A missing id, or one read back as "null", counts as no route, and that hides every route
    // action below.
    val routeId = day?.optString("id").orEmpty().takeIf { it.isNotBlank() && it != "null" }
    val status = day?.optString("status").orEmpty()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Route vandaag", Modifier.weight(1f), color = Navy, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The chip is green only for in_progress; every other status gets the blue style.
        if (day != null) StatusChip(routeStatusLabel(status), if (status == "in_progress") GreenSoft else BlueSoft, if (status == "in_progress") Green else Navy)
    }
    day?.optString("vehicle_code")?.takeIf { it.isNotBlank() && it != "null" }?.let { LabelValue("Voertuig", it) }
    LabelValue("Wachtrij", "$pending te verzenden · $failed geweigerd")
    LabelValue("Offline opslag", "${stats.queueItems}/${stats.queueLimit} acties (${stats.queuePercent}%) · media ${stats.mediaPercent}%")
    if (stats.recoveryBackups > 0) LabelValue("Herstelkopieën", stats.recoveryBackups.toString())
    if (failed > 0) WarningBox("$failed synchronisatieactie(s) geweigerd; controleer de route en synchroniseer opnieuw")
    // Critical is tested before high, so at most one storage warning shows.
    if (stats.pressureCritical) WarningBox("Offline opslag bijna vol; synchroniseer nu")
    else if (stats.pressureHigh) WarningBox("Offline opslag raakt vol; synchroniseer zodra er verbinding is")
    OrangeButton("Synchroniseren", onSync)
    // An in_progress route can be stopped. Any other status except completed gets a start button
    // instead. A completed route gets neither.
    if (routeId != null && status == "in_progress") OutlinedButton({ onStop(routeId) }, Modifier.padding(top = 2.dp)) { Text("Route stoppen") }
    else if (routeId != null && status != "completed") OrangeButton("Route starten") { onStart(routeId, route.nextRouteStop(null, "appointment_id")) }
    // Problem reporting stays available whenever a route id exists, including on a completed
    // route.
    if (routeId != null) OutlinedButton(onIncident) { Text("Probleem melden") }
    SectionTitle("Stops")
    val stops = route?.optJSONArray("stops")
    // A missing route and a route without stops give different hints.
    if (day == null) InfoBox("Geen route voor vandaag geladen; synchroniseer om je dagroute op te halen.")
    else if (stops == null || stops.length() == 0) InfoBox("Geen stops op deze route.")
    else for (index in 0 until stops.length()) {
        val stop = stops.optJSONObject(index) ?: continue
        // Blank or "null" times are dropped, so a stop with only starts_at shows one time and no
        // dash.
        val time = listOf("starts_at", "ends_at").map { stop.optString(it) }.filter { it.isNotBlank() && it != "null" }
            .joinToString("–") { runCatching { OffsetDateTime.parse(it).toLocalTime().toString().take(5) }.getOrDefault(it) }
        val customer = stop.optString("customer_name").takeIf { it.isNotBlank() && it != "null" } ?: "Klant onbekend"
        WorkspaceCard("$time  $customer", "${stop.optString("address")}\n${routeStatusLabel(stop.optString("appointment_status"))}") {
            // The card opens by project_id, which may be empty when the stop lacks it.
            onOpen(stop.optString("project_id"))
        }
    }
}

/** Route and stop states statusLabel does not name, then statusLabel's. */
fun routeStatusLabel(code: String) = when (code) {
    "stopped" -> "Gestopt"
    "en_route" -> "Onderweg"
    "arrived" -> "Aangekomen"
    "paused" -> "Gepauzeerd"
    else -> statusLabel(code)
}

/**
 * The [key] (project id for openStop, or appointment id) of the first stop after the given one (by
 * appointment_id) that is neither completed nor cancelled, else the first such stop before it; with
 * no given stop, or one not on the route, the first open stop. Null only when no other stop is open.
 */
fun JSONObject?.nextRouteStop(stop: JSONObject?, key: String = "project_id"): String? {
    val stops = this?.optJSONArray("stops") ?: return null
    val current = stop?.optString("appointment_id").orEmpty()
    // A blank appointment_id never matches, so a given stop without one, or one not on the route,
    // leaves position null.
    val position = (0 until stops.length()).firstOrNull { stops.optJSONObject(it)?.optString("appointment_id") == current && current.isNotBlank() }
    val start = position?.plus(1) ?: 0
    // With five stops and the current one at index 2, the order is 3, 4, 0, 1, and the current
    // stop itself is never returned. With no position, the order is just 0 to the end.
    for (index in (start until stops.length()) + (0 until (position ?: 0))) {
        val next = stops.optJSONObject(index) ?: continue
        // A stop lacking the requested key is skipped even when it is open.
        val id = next.optString(key).takeIf { it.isNotBlank() && it != "null" } ?: continue
        // Any status other than completed or cancelled, including a missing one, counts as open.
        if (next.optString("appointment_status") !in setOf("completed", "cancelled")) return id
    }
    return null
}
