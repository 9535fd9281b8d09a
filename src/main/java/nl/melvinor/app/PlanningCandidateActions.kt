/*
 * Runs the two network steps of planning a candidate from screen state: a text search over open
 * candidates and an availability request for the selected row. closeAction resets the action
 * dialog. Both network functions first validate their input, and on a problem they write a Dutch
 * notice and return. Otherwise they set busy, clear the notice and launch on the given scope, do
 * the request on the IO dispatcher, and clear busy in finally. Results and notices go back into
 * the passed MutableStates, which the caller reads on recomposition. Because a search clears the
 * selection, loadSuggestions does nothing until a row is selected again.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

internal fun searchProjects(
    scope: CoroutineScope,
    query: MutableState<String>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    selectedRow: MutableState<JSONObject?>,
    suggestions: MutableState<JSONObject?>,
    token: String,
    searchResults: MutableState<JSONArray?>,
) {
    val q = query.value.trim()
    // Queries under 2 characters, after trimming, never reach the backend.
    if (q.length < 2) {
        notice.value = "Vul minimaal 2 tekens in."
        return
    }
    busy.value = true
    notice.value = null
    // Clear the old selection and suggestions so they cannot stay paired with a new result
    // list.
    selectedRow.value = null
    suggestions.value = null
    scope.launch {
        try {
            // The query is URL-encoded and capped at 20 results. For example, "de bilt" is sent as
            // q=de+bilt.
            val data = withContext(Dispatchers.IO) { ApiClient.request("/candidates?q=${q.urlEncode()}&limit=20", token = token) }
            searchResults.value = data.optJSONArray("items") ?: JSONArray()
            // A notice is set only for an empty list. With results, the notice stays null as set
            // before the launch.
            if (searchResults.value?.length() == 0) notice.value = "Geen open opdracht gevonden."
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure without a message text falls back to "onbekende fout".
            notice.value = "Zoeken mislukt: ${error.message ?: "onbekende fout"}"
        } finally {
            busy.value = false
        }
    }
}

internal fun loadSuggestions(
    scope: CoroutineScope,
    selectedRow: MutableState<JSONObject?>,
    notice: MutableState<String?>,
    durationInput: MutableState<String>,
    customWork: MutableState<Boolean>,
    description: MutableState<String>,
    startDate: MutableState<String>,
    busy: MutableState<Boolean>,
    suggestions: MutableState<JSONObject?>,
    token: String,
) {
    // With no selected row it returns silently, without a notice.
    val picked = selectedRow.value ?: return
    // This check runs before any input validation, so an already planned row is rejected whatever
    // the form holds.
    if (picked.optBoolean("already_planned")) {
        notice.value = "Deze opdracht heeft al een actieve afspraak."
        return
    }
    // Any text that is not a plain integer gives null. For example, "90" gives 90, while "1,5" or
    // " 90" give null.
    val duration = durationInput.value.toIntOrNull()
    // Only custom work needs a duration: 15 to 960 minutes inclusive, so 15 minutes up to 16
    // hours.
    if (customWork.value && (duration == null || duration !in 15..960)) {
        notice.value = "Vul bij afwijkende klus een geschatte tijd tussen 15 en 960 minuten in."
        return
    }
    if (customWork.value && description.value.trim().isEmpty()) {
        notice.value = "Omschrijf de afwijkende werkzaamheden."
        return
    }
    // LocalDate.parse uses ISO format, so "2024-3-5" fails and "2024-03-05" passes.
    if (runCatching { LocalDate.parse(startDate.value) }.isFailure) {
        notice.value = "Gebruik een geldige startdatum (JJJJ-MM-DD)."
        return
    }
    busy.value = true
    notice.value = null
    // The old suggestions are cleared so that they do not stay visible while the new request runs.
    suggestions.value = null
    // Ask for at most 12 slots within 14 days from the start date.
    val body = JSONObject()
        .put("start_date", startDate.value)
        .put("days", 14)
        .put("max_results", 12)
        .put("custom_work", customWork.value)
    if (customWork.value) {
        // Non-null here because the custom-work check above returned on null.
        body.put("custom_duration_minutes", duration)
            .put("custom_description", description.value.trim())
    }
    scope.launch {
        try {
            val data = withContext(Dispatchers.IO) {
                // The candidate's notification_id goes into the path. optInt yields 0 when that
                // field is missing.
                ApiClient.request(
                    "/candidates/${picked.optInt("notification_id")}/availability",
                    "POST",
                    body,
                    token,
                )
            }
            suggestions.value = data
            // A reply without "items" counts as zero suggestions.
            val count = suggestions.value?.optJSONArray("items")?.length() ?: 0
            // For example, a reply with 3 items gives "3 passende planningvoorstellen gevonden.".
            notice.value = if (count > 0) "$count passende planningvoorstellen gevonden." else "Geen volledig passend tijdvak gevonden in deze periode."
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            notice.value = "Beschikbaarheid kon niet worden berekend: ${error.message ?: "onbekende fout"}"
        } finally {
            busy.value = false
        }
    }
}

// Date, duration and technician are not reset, so they carry over to the next action.
internal fun closeAction(
    actionCandidate: MutableState<JSONObject?>,
    actionMode: MutableState<String?>,
    unavailableReason: MutableState<String>,
    callbackNote: MutableState<String>,
) {
    // Clearing the candidate and the mode closes the action, and both text fields go back to empty
    // strings.
    actionCandidate.value = null
    actionMode.value = null
    unavailableReason.value = ""
    callbackNote.value = ""
}

/**
 * URLEncoder uses form encoding, so a space becomes "+" and "&" becomes "%26". A query therefore
 * cannot add its own parameters.
 */
internal fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")
