/*
 * Loads the console bootstrap and then the live locations once for each token, in a
 * LaunchedEffect, and keeps each reply in remembered state. It renders a scrolling column from
 * whichever replies are present. The bootstrap's "me" and "today" objects feed a greeting and the
 * label rows. Each object in the live "items" array becomes an outlined card. A failed load shows
 * a warning above the data already on screen.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

/**
 * The day's overview for planners (planner = true) and administration: the console bootstrap's
 * summary of today and the live locations, each shown with LiveCardContent.
 */
@Composable
fun OperationsHomeScreen(token: String, planner: Boolean) {
    var overview by remember { mutableStateOf<JSONObject?>(null) }
    var live by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // On failure the previous overview stays on screen with the notice above it.
    LaunchedEffect(token) {
        try {
            // The two calls run one after the other. If the bootstrap fails, the live call is
            // never made and both keep their previous values. If only the live call fails, the new
            // overview is kept next to the old live data.
            overview = withContext(Dispatchers.IO) { ApiClient.consoleBootstrap(token) }
            live = withContext(Dispatchers.IO) { ApiClient.liveLocations(token) }
            // The notice is cleared only when both calls have succeeded.
            error = null
        } catch (cancelled: CancellationException) {
            // Cancellation, as when the token changes or the screen leaves composition, is
            // rethrown so it does not turn into the connection notice.
            throw cancelled
        } catch (_: Exception) {
            error = "Het overzicht kon niet worden geladen. Controleer de verbinding."
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(if (planner) "Planning vandaag" else "Administratie vandaag", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        error?.let { WarningBox(it) }
        overview?.let { data ->
            data.optJSONObject("me")?.optString("display_name")?.takeIf { it.isNotBlank() }?.let { Text("Welkom, $it") }
            // When "today" is missing, an empty object is used instead, so the date shows "—" and
            // each count shows 0, the optInt default.
            val today = data.optJSONObject("today") ?: JSONObject()
            LabelValue("Datum", today.optString("service_date", "—"))
            LabelValue("Routes", today.optInt("route_count").toString())
            LabelValue("Onderweg", today.optInt("routes_in_progress").toString())
            LabelValue("Afspraken", today.optInt("appointment_count").toString())
            LabelValue("Open meldingen", today.optInt("open_incidents").toString())
        }
        SectionTitle("Live")
        val rows = live?.optJSONArray("items")
        // The empty-state text appears only after a live reply has arrived. Before the first load,
        // the section shows nothing.
        if (live != null && (rows == null || rows.length() == 0)) Text("Geen monteurs onderweg.")
        if (rows != null) for (i in 0 until rows.length()) {
            // Array entries that are not objects are skipped.
            val row = rows.optJSONObject(i) ?: continue
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { LiveCardContent(row) }
            }
        }
    }
}
