package nl.melvinor.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable fun PlanningCandidateScreen(info: JSONObject, navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and kept for the lifetime of this composition.
    val token = remember { CredentialStore.getToken(context) }
    var query by remember { mutableStateOf("") }
    var searchResults by remember { mutableStateOf<JSONArray?>(JSONArray()) }
    var selectedRow by remember { mutableStateOf<JSONObject?>(null) }
    var suggestions by remember { mutableStateOf<JSONObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    var customWork by remember { mutableStateOf(false) }
    var durationInput by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Defaults to tomorrow as an ISO date string.
    var startDate by remember { mutableStateOf(LocalDate.now().plusDays(1).toString()) }
    var actionSlot by remember { mutableStateOf<JSONObject?>(null) }
    var actionMode by remember { mutableStateOf<String?>(null) }
    var actionDate by remember { mutableStateOf("") }
    var actionTime by remember { mutableStateOf("") }
    var actionDuration by remember { mutableStateOf("") }
    var actionTechnician by remember { mutableStateOf("") }
    var actionNote by remember { mutableStateOf("") }

    fun pick(picked: JSONObject) {
        selectedRow = picked
        suggestions = null
        notice = null
        customWork = picked.optBoolean("planner_custom_work", false)
        // Prefer the planner's own duration, fall back to the effective one.
        durationInput = picked.optInt("planner_custom_duration_minutes", 0).takeIf { it > 0 }?.toString()
            ?: picked.optInt("effective_duration_minutes", 0).takeIf { it > 0 }?.toString()
            ?: ""
        description = cleanJson(picked.optString("planner_custom_description"))
    }

    fun search() {
        val q = query.trim()
        // Queries under 2 characters, after trimming, never reach the backend.
        if (q.length < 2) {
            notice = "Vul minimaal 2 tekens in."
            return
        }
        busy = true
        notice = null
        // Clear the old selection and suggestions so they cannot stay paired with a new result
        // list.
        selectedRow = null
        suggestions = null
        scope.launch {
            try {
                val data = withContext(Dispatchers.IO) { PlanningFlow.json.backend(token, "/candidates?q=${q.urlEncode()}&limit=20") }
                searchResults = data.optJSONArray("items") ?: JSONArray()
                if (searchResults?.length() == 0) notice = "Geen open opdracht gevonden."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notice = "Zoeken mislukt: ${error.message ?: "onbekende fout"}"
            } finally {
                busy = false
            }
        }
    }

    fun loadSuggestions() {
        val picked = selectedRow ?: return
        if (picked.optBoolean("already_planned")) {
            notice = "Deze opdracht heeft al een actieve afspraak."
            return
        }
        val duration = durationInput.toIntOrNull()
        // Only custom work needs a duration: 15 to 960 minutes inclusive, so 15 minutes up to 16
        // hours.
        if (customWork && (duration == null || duration !in 15..960)) {
            notice = "Vul bij afwijkende klus een geschatte tijd tussen 15 en 960 minuten in."
            return
        }
        if (customWork && description.trim().isEmpty()) {
            notice = "Omschrijf de afwijkende werkzaamheden."
            return
        }
        // LocalDate.parse uses ISO format, so "2024-3-5" fails and "2024-03-05" passes.
        if (runCatching { LocalDate.parse(startDate) }.isFailure) {
            notice = "Gebruik een geldige startdatum (JJJJ-MM-DD)."
            return
        }
        busy = true
        notice = null
        suggestions = null
        // Ask for at most 12 slots within 14 days from the start date.
        val body = JSONObject()
            .put("start_date", startDate)
            .put("days", 14)
            .put("max_results", 12)
            .put("custom_work", customWork)
        if (customWork) {
            // Non-null here because the custom-work check above returned on null.
            body.put("custom_duration_minutes", duration)
                .put("custom_description", description.trim())
        }
        scope.launch {
            try {
                val data = withContext(Dispatchers.IO) {
                    PlanningFlow.json.backend(
                        token,
                        "/candidates/${picked.optInt("notification_id")}/availability",
                        "POST",
                        body,
                    )
                }
                suggestions = data
                // A reply without "items" counts as zero suggestions.
                val count = suggestions?.optJSONArray("items")?.length() ?: 0
                notice = if (count > 0) "$count passende planningvoorstellen gevonden." else "Geen volledig passend tijdvak gevonden in deze periode."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notice = "Beschikbaarheid kon niet worden berekend: ${error.message ?: "onbekende fout"}"
            } finally {
                busy = false
            }
        }
    }

    // Date, duration and technician are not reset, so they carry over to the next action.
    fun closeAction() {
        actionSlot = null
        actionMode = null
        actionTime = ""
        actionNote = ""
    }
}
