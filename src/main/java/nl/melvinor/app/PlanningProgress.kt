/*
 * Shows a row's planning status and redraws it every 30 seconds, so a status whose valid_until has
 * passed switches to a stale-data message. Otherwise it shows the server's label, or a fallback
 * text when the label or the progress object is missing.
 */
package nl.melvinor.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

import java.time.Instant

import kotlinx.coroutines.delay

import org.json.JSONObject

@Composable
fun PlanningProgress(row: JSONObject) {
    // The clock is kept across recompositions, and the loop below replaces it every 30 seconds so
    // that expiry is checked again.
    val now = remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            now.value = Instant.now()
        }
    }
    val progress = row.optJSONObject("planning_progress")
    // A missing or malformed valid_until gives null, and null is never treated as expired.
    val validUntil = try {
        Instant.parse(progress?.optString("valid_until"))
    } catch (e: Exception) {
        null
    }
    // Stale once the current time has reached the validity limit
    val expired = validUntil != null && !now.value.isBefore(validUntil)
    Text("Planningsstatus", fontWeight = FontWeight.Bold)
    Text(
        when {
            expired -> "Onbekend: de locatiegegevens zijn verouderd. Vernieuw het overzicht."
            progress != null ->
                progress.optString("label").ifBlank { "Onbekend: nog geen betrouwbare berekening beschikbaar." }
            else -> "Onbekend: nog geen betrouwbare berekening beschikbaar."
        },
    )
    Text(
        "Automatisch bepaald uit de actuele route, werkstatus en GPS. " +
            "Vernieuwen haalt de nieuwste beschikbare gegevens op.",
    )
    // Only the exact source value "osrm" adds the traffic caveat.
    if (progress?.optString("source") == "osrm") Text("Reistijd is een schatting zonder actuele verkeersinformatie.")
}
