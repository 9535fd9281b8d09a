package nl.melvinor.app

import androidx.compose.runtime.MutableState
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private val plannerZone = ZoneId.of("Europe/Amsterdam")

internal fun saveCallback(
    scope: CoroutineScope,
    selectedCandidate: MutableState<JSONObject?>,
    callbackMinutes: MutableState<String>,
    notice: MutableState<String>,
    callbackReasonCode: MutableState<String>,
    callbackNote: MutableState<String>,
    busy: MutableState<Boolean>,
    token: String,
    actionMode: MutableState<String>,
    unavailableReason: MutableState<String>,
) {
    // Any missing nested object returns without setting a notice.
    val action = selectedCandidate.value ?: return
    val candidate = action.optJSONObject("candidate") ?: return
    val project = candidate.optJSONObject("project") ?: return
    val schedule = candidate.optJSONObject("schedule") ?: return
    val crew = candidate.optJSONObject("crew") ?: return
    // A missing list becomes empty so the crew check below reports it.
    val employeeIds = crew.optJSONArray("employee_ids") ?: JSONArray()
    val minutes = callbackMinutes.value.toIntOrNull()
    if (employeeIds.length() == 0) {
        notice.value = "Voorstel bevat geen geldige bemanning."
        return
    }
    // Accepts 5 minutes up to 1440 (24 hours), inclusive; non-numeric input also lands here.
    if (minutes == null || minutes !in 5..1440) {
        notice.value = "Kies een terugbeltermijn tussen 5 minuten en 24 uur."
        return
    }
    // Stored as ISO-8601 with the Amsterdam offset, e.g. 10:00+01:00 plus 30 minutes gives
    // 10:30+01:00.
    val callbackAt = OffsetDateTime.now(plannerZone).plusMinutes(minutes.toLong()).toString()
    val payload = JSONObject()
        .put("project_id", project.getString("id"))
        .put("starts_at", schedule.optString("starts_at"))
        .put("ends_at", schedule.optString("ends_at"))
        .put("employee_ids", employeeIds)
        .put("reason_code", callbackReasonCode.value)
        .put("note", callbackNote.value.trim())
        .put("callback_at", callbackAt)

    // Set before launch; the finally block clears it after success, failure or cancellation.
    busy.value = true
    notice.value = "Terugbeltaak opslaan…"
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                sendCallback(payload, token)
            }
            // Runs only after the send succeeds, so on failure the selection and note stay for a
            // retry.
            closeAction(selectedCandidate, actionMode, unavailableReason, callbackNote)
            notice.value =
                "Terugbeltaak toegevoegd. Hij blijft alleen actief zolang dit tijdvak nog haalbaar is."
        } catch (cancellation: CancellationException) {
            // Rethrown so the catch-all below does not swallow coroutine cancellation and report
            // it as a failed save.
            throw cancellation
        } catch (error: Exception) {
            notice.value =
                "Terugbeltaak kon niet worden opgeslagen: " +
                        (error.message ?: "tijdvak niet meer haalbaar")
        } finally {
            busy.value = false
        }
    }
}

private fun runSearch(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    results: MutableState<JSONArray?>,
    status: MutableState<String>,
    selection: MutableState<Set<String>>,
    endpoint: String,
    selectedCandidate: MutableState<JSONObject?>,
) {
    search(scope, busy, notice, results, status, selection, endpoint, selectedCandidate)
}

private fun runPick(
    candidate: JSONObject,
    selectedCandidate: MutableState<JSONObject?>,
    detail: MutableState<JSONObject?>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    label: MutableState<String>,
) {
    pick(selectedCandidate, detail, status, busy, notice, label, candidate)
}
