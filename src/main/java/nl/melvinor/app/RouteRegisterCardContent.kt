/*
 * Draws the body of one route stop card from two JSON objects: the stop supplies every shown
 * field, and the route supplies only the service date. The buttons do not navigate; they write
 * into state holders that the caller owns, and the caller reacts to the new value. Start and end
 * times pass through routeRegisterTime before display.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONObject

@Composable
internal fun ColumnScope.RouteRegisterCardContent(
    stop: JSONObject,
    route: JSONObject,
    calendarTarget: MutableState<Pair<String, String>?>,
    projectTarget: MutableState<String?>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(Modifier.fillMaxWidth()) {
            // optInt gives 0 and optString gives an empty string when a key is absent, so the line
            // still renders.
            Text(
                "${stop.optInt("stop_order")}. ${stop.optString("project_number")}",
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // The weighted text beside it fills the remaining width, which pushes this label to
            // the row's right edge; it appears only for pinned stops.
            if (stop.optBoolean("pinned")) Text("Vast", style = MaterialTheme.typography.bodySmall)
        }
        Text(stop.optString("title"))
        // optString yields the text "null" for JSON nulls, so skip those as well as blanks
        Text(
            listOf(stop.optString("city"), stop.optString("postal_code"))
                .filter { it.isNotBlank() && it != "null" }
                .joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "${routeRegisterTime(stop.optString("starts_at"))}–${routeRegisterTime(stop.optString("ends_at"))} · ${statusLabel(stop.optString("appointment_status"))}",
        )
        if (stop.optBoolean("customer_confirmed")) {
            Text("✓ Door klant bevestigd", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
        // This note is hidden when the customer has confirmed, so at most one of the two status
        // notes shows.
        if (stop.optBoolean("manual_locked") && !stop.optBoolean("customer_confirmed")) {
            Text("Handmatig vergrendeld", color = MaterialTheme.colorScheme.error)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Stores the route's service date paired with the stop's appointment id. Missing keys
            // give empty strings rather than null, so every click sets a non-null value.
            Button(
                { calendarTarget.value = route.optString("service_date") to stop.optString("appointment_id") },
                Modifier.weight(1f),
            ) { Text("Agenda") }
            OutlinedButton(
                { projectTarget.value = stop.optString("project_id") },
                Modifier.weight(1f),
            ) { Text("Project") }
        }
    }
}

/**
 * A stop time as a short local time in Amsterdam, e.g. "08:30"; text that does not parse is shown
 * as it is.
 */
private fun routeRegisterTime(value: String): String = runCatching {
    // The offset in the text fixes the instant. For example, 06:30 at offset Z shows as 08:30
    // while Amsterdam is on UTC+2. Text without an offset throws, and runCatching turns that into
    // the raw input.
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.of("Europe/Amsterdam")).format(DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault(value)
