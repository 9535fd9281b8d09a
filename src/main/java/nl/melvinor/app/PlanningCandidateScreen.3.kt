package nl.melvinor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Only candidates in contract version 1 are understood; anything else asks for an app/API update.
private fun planCandidate(
    scope: CoroutineScope,
    notice: MutableState<String>,
    busy: MutableState<Boolean>,
    token: String,
    suggestions: MutableState<JSONObject?>,
    response: JSONObject,
) {
    val candidate = response.optJSONObject("candidate")
    // A missing candidate_version reads as 0, so it is rejected like any other version but 1.
    if (response.optInt("candidate_version", 0) != 1 || candidate == null) {
        notice.value = "Planningvoorstel heeft een onbekende contractversie. Vernieuw eerst de app/API."
        return
    }
    // A missing project or schedule returns without a notice and leaves busy untouched.
    val project = candidate.optJSONObject("project") ?: return
    val schedule = candidate.optJSONObject("schedule") ?: return
    val crew = candidate.optJSONObject("crew")
    // A missing crew or employee_ids list counts as empty and is rejected below.
    val employeeIds = crew?.optJSONArray("employee_ids") ?: JSONArray()
    if (employeeIds.length() == 0) {
        notice.value = "Voorstel bevat geen geldige bemanning."
        return
    }
    val body = JSONObject()
        .put("starts_at", schedule.optString("starts_at"))
        .put("ends_at", schedule.optString("ends_at"))
        .put("employee_ids", employeeIds)
    busy.value = true
    notice.value = "Voorstel opnieuw controleren en opslaan…"
    scope.launch {
        try {
            withContext(Dispatchers.IO) { submitPlanningCandidate(project, body, token) }
            notice.value = "Afspraakvoorstel aangemaakt. Controleer hem in de centrale agenda."
            // Clearing suggestions drops candidates that were computed before this one was saved.
            suggestions.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            notice.value = "Niet ingepland: ${e.message ?: "het voorstel is niet meer haalbaar"}"
        } finally {
            busy.value = false
        }
    }
}

private fun dialCustomer(notice: MutableState<String>, context: Context, raw: String) {
    // Only digits and '+' are kept, e.g. "+31 (0)6-12" becomes "+310612".
    val phone = raw.filter { it.isDigit() || it == '+' }
    if (phone.isBlank()) {
        notice.value = "Geen telefoonnummer beschikbaar."
        return
    }
    // A device with no app for the intent surfaces as a notice instead of an exception.
    runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
        .onFailure { notice.value = "Telefoon-app kon niet worden geopend." }
}

private fun emailCustomer(notice: MutableState<String>, context: Context, email: String) {
    if (email.isBlank()) {
        notice.value = "Geen e-mailadres beschikbaar."
        return
    }
    runCatching {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)))
    }.onFailure { notice.value = "E-mailapp kon niet worden geopend." }
}

internal fun saveUnavailable(
    scope: CoroutineScope,
    actionCandidate: MutableState<JSONObject?>,
    unavailableReason: MutableState<String>,
    notice: MutableState<String>,
    unavailableScope: MutableState<String>,
    busy: MutableState<Boolean>,
    token: String,
    actionMode: MutableState<String?>,
    callbackNote: MutableState<String>,
    selected: MutableState<JSONObject?>,
    customDuration: MutableState<String>,
    customWork: MutableState<Boolean>,
    customDescription: MutableState<String>,
    startDate: MutableState<String>,
    suggestions: MutableState<JSONObject?>,
) {
    val response = actionCandidate.value ?: return
    val candidate = response.optJSONObject("candidate") ?: return
    val project = candidate.optJSONObject("project") ?: return
    val schedule = candidate.optJSONObject("schedule") ?: return
    val reason = unavailableReason.value.trim()
    // The reason is checked after trimming, so it needs at least two non-blank characters.
    if (reason.length < 2) {
        notice.value = "Vul een reden in waarom de klant niet kan."
        return
    }
    val body = JSONObject().put("starts_at", schedule.optString("starts_at")).put("ends_at", schedule.optString("ends_at")).put("scope", unavailableScope.value).put("reason", reason)
    busy.value = true; notice.value = "Klantbeschikbaarheid opslaan…"
    // Any scope other than "day" gets the time-slot message. Suggestions are reloaded only after a
    // successful save.
    scope.launch { try { withContext(Dispatchers.IO) { submitUnavailable(project, body, token) }; closeAction(actionCandidate, actionMode, unavailableReason, callbackNote); notice.value = if (unavailableScope.value == "day") "Klant voor deze dag uitgesloten; voorstellen worden vernieuwd." else "Dit tijdvak uitgesloten; voorstellen worden vernieuwd."; loadSuggestions(scope, selected, notice, customDuration, customWork, customDescription, startDate, busy, suggestions, token) } catch(e: CancellationException){throw e} catch(e: Exception){notice.value = "Uitsluiting kon niet worden opgeslagen: ${e.message ?: "onbekende fout"}"} finally { busy.value = false } }
}
