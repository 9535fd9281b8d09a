/*
 * Shows a planner screen with two server-fed lists, open callback tasks and open reanalysis
 * notices. From it the user can dial a customer, mark a callback done or mark a notice reviewed. A
 * LaunchedEffect loads both lists together and then reloads them every 30 seconds. Each action
 * posts to the server and, on success, reloads through the same load function. The shared busy
 * flag blocks a second action or manual refresh while one is pending, and together with firstLoad
 * it drives the progress bar; rows stay raw JSONObjects read with opt* calls, so missing fields
 * yield empty text instead of exceptions.
 */
package nl.melvinor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * All times are shown in this fixed zone, whatever zone the device uses.
 */
private val plannerTaskZone: ZoneId = ZoneId.of("Europe/Amsterdam")
/**
 * No locale is given, so day and month names follow the device's default locale.
 */
private val plannerTaskTime: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM HH:mm")

/**
 * Tries an offset date-time first, then a bare Instant, and converts either to the Amsterdam zone;
 * a value at 12:00 with offset +00:00 shows as 13:00 or 14:00 depending on daylight saving. Text
 * that neither parser accepts, including blank text from a missing field, is returned unchanged
 * rather than breaking the row.
 */
private fun taskTime(value: String): String = try {
    plannerTaskTime.format(OffsetDateTime.parse(value).atZoneSameInstant(plannerTaskZone))
} catch (_: Exception) {
    try { plannerTaskTime.format(Instant.parse(value).atZone(plannerTaskZone)) } catch (_: Exception) { value }
}

/**
 * Known reason codes map to Dutch labels. Unknown codes are shown verbatim, and a blank code,
 * which optString returns for a missing field, falls back to the generic callback label.
 */
private fun taskReason(code: String): String = when (code) {
    "no_answer" -> "Neemt niet op"
    "unreachable" -> "Telefonisch niet bereikbaar"
    "call_later" -> "Later bellen"
    else -> code.ifBlank { "Terugbellen" }
}

/**
 * Keeps only digits and '+', so spaces, dashes and parentheses are dropped before the tel: URI is
 * built. ACTION_DIAL only opens the dialer with the number filled in; the user still places the
 * call.
 */
private fun dialPhone(context: Context, phone: String) {
    val clean = phone.filter { it.isDigit() || it == '+' }
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean")))
}

@Composable
fun PlannerTaskScreen(token: String) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Both lists hold the latest successful response; a failed load leaves them as they were.
    var callbacks by remember { mutableStateOf(JSONArray()) }
    var reanalysis by remember { mutableStateOf(JSONArray()) }
    var busy by remember { mutableStateOf(false) }
    // True until the first load attempt finishes, so the progress bar shows before anything has
    // loaded.
    var firstLoad by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<String?>(null) }
    // Changing this restarts the LaunchedEffect below, which is how the refresh button forces an
    // immediate load and restarts the 30-second timer.
    var reloadKey by remember { mutableIntStateOf(0) }

    suspend fun load(releaseBusy: Boolean = true) {
        try {
            // Both requests run one after the other on the IO dispatcher. If either throws,
            // neither list is updated, so the two sections never mix results from different
            // attempts.
            val result = withContext(Dispatchers.IO) {
                ApiClient.request("/api/v1/planning/callback-tasks?limit=50", token = token) to
                    ApiClient.request("/api/v1/planning/reanalysis?status=open&limit=100", token = token)
            }
            callbacks = result.first.optJSONArray("items") ?: JSONArray()
            reanalysis = result.second.optJSONArray("items") ?: JSONArray()
            message = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            message = "Planneracties konden niet worden vernieuwd: ${error.message ?: "onbekende fout"}"
        } finally {
            // Cleared on failure too, so after the first attempt the progress bar depends only on
            // busy. A timed reload leaves busy to the request that set it.
            firstLoad = false
            if (releaseBusy) busy = false
        }
    }

    // The busy check, together with the disabled buttons, keeps a double tap or a second card from
    // sending another request while one is pending. On success, load's finally block releases
    // busy; on failure no load runs, so busy is cleared here directly.
    fun completeCallback(taskId: String) {
        if (busy || taskId.isBlank()) return
        busy = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiClient.request(
                        "/api/v1/planning/callback-tasks/$taskId/complete",
                        method = "POST",
                        token = token,
                    )
                }
                message = "Terugbeltaak afgerond."
                load()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                busy = false
                message = "Taak kon niet worden afgerond: ${error.message ?: "onbekende fout"}"
            }
        }
    }

    // Follows the same busy and reload flow as completeCallback, against the reanalysis review
    // endpoint.
    fun reviewReanalysis(changeId: String) {
        if (busy || changeId.isBlank()) return
        busy = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiClient.request(
                        "/api/v1/planning/reanalysis/$changeId/review",
                        method = "POST",
                        token = token,
                    )
                }
                message = "Herberekeningsmelding als beoordeeld gemarkeerd."
                load()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                busy = false
                message = "Melding kon niet worden beoordeeld: ${error.message ?: "onbekende fout"}"
            }
        }
    }

    // Runs once per token and reloadKey value. The initial load sets busy, so the refresh and
    // action buttons stay disabled until it finishes, while the timed reloads never set busy and
    // show no progress bar.
    LaunchedEffect(token, reloadKey) {
        busy = true
        load()
        // Refresh every 30 seconds while the effect is active.
        while (isActive) {
            delay(30_000)
            load(releaseBusy = false)
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Planner taken", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text("Actieve terugbeltaken verdwijnen server-side automatisch zodra het gekoppelde tijdvak verstreken of niet meer haalbaar is. Deze pagina ververst iedere 30 seconden.")
        // Disabled while busy, so a manual restart cannot begin while the initial load or an
        // action is pending.
        OutlinedButton(onClick = { reloadKey += 1 }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Ververs taken") }
        if (firstLoad || busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        Text("Terugbellen (${callbacks.length()})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        if (callbacks.length() == 0) Text("Geen actieve terugbeltaken.")
        repeat(callbacks.length()) { index ->
            val row = callbacks.optJSONObject(index) ?: return@repeat
            // A JSON null comes back from optString as the text "null", so it is filtered out
            // along with blanks; the dial button appears only when a number remains.
            val phone = row.optString("customer_phone").takeIf { it.isNotBlank() && it != "null" }.orEmpty()
            val due = row.optBoolean("due")
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${row.optString("project_number")} · ${row.optString("customer_name")}", fontWeight = FontWeight.Bold)
                    // A due task shows the urgent label in place of its callback time.
                    Text("${taskReason(row.optString("reason_code"))} · ${if (due) "NU BELLEN" else "terugbellen ${taskTime(row.optString("callback_at"))}"}")
                    Text("Voorgesteld: ${taskTime(row.optString("starts_at"))} – ${taskTime(row.optString("ends_at"))}")
                    row.optString("city").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it) }
                    row.optString("note").takeIf { it.isNotBlank() && it != "null" }?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Dialing sends no request, so unlike the other buttons it stays enabled
                        // while busy.
                        if (phone.isNotBlank()) OutlinedButton(onClick = { dialPhone(context, phone) }) { Text("Bel klant") }
                        Button(
                            enabled = !busy,
                            onClick = { completeCallback(row.optString("id")) },
                        ) { Text("Afgerond") }
                    }
                }
            }
        }

        Text("Planning opnieuw beoordelen (${reanalysis.length()})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        if (reanalysis.length() == 0) Text("Geen automatische herberekeningsmeldingen.")
        repeat(reanalysis.length()) { index ->
            val row = reanalysis.optJSONObject(index) ?: return@repeat
            // A missing reason becomes an empty object, so its optString calls return blank and
            // both reason lines below are hidden.
            val reason = row.optJSONObject("reason") ?: JSONObject()
            val appointments = row.optJSONArray("appointments") ?: JSONArray()
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Controle nodig · ${row.optString("trigger_type")}", fontWeight = FontWeight.Bold)
                    Text("Betrokken afspraken: ${appointments.length()}")
                    reason.optString("incident_type").takeIf { it.isNotBlank() }?.let { Text("Reden: $it") }
                    reason.optString("target").takeIf { it.isNotBlank() }?.let { Text("Wijziging: $it") }
                    // Lists at most five appointments: with 8, five bullets appear and the line
                    // below adds "+ 3 meer". Non-object entries among the first five are skipped
                    // without pulling in later ones, while the remainder count still uses the full
                    // length.
                    repeat(minOf(appointments.length(), 5)) { i ->
                        val appointment = appointments.optJSONObject(i) ?: return@repeat
                        Text("• ${appointment.optString("project_number")} · ${taskTime(appointment.optString("starts_at"))} · ${appointment.optString("city")}", style = MaterialTheme.typography.bodySmall)
                    }
                    if (appointments.length() > 5) Text("+ ${appointments.length() - 5} meer", style = MaterialTheme.typography.bodySmall)
                    Button(
                        enabled = !busy,
                        onClick = { reviewReanalysis(row.optString("id")) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Markeren als beoordeeld") }
                }
            }
        }
    }
}
