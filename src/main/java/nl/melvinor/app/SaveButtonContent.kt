/*
 * Saves edited planning or booking policy settings. The button launches a coroutine that runs
 * savePolicy on the IO dispatcher against the snapshot in original, then clears confirm and calls
 * onSaved. savePolicy re-reads the server policy, picks the fields whose edited values differ from
 * that snapshot and aborts if the server changed any of them. Otherwise it PUTs every policy key
 * with the server's current values, overwriting only the changed fields. Any failure shows the
 * error text and clears original, so the settings must be reloaded before saving again.
 */
package nl.melvinor.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal class SaveButtonContent(private val scope: CoroutineScope, private val original: MutableState<JSONObject?>, private val path: String, private val token: String, private val booking: Boolean, private val numbers: SnapshotStateMap<String, String>, private val booleanFields: List<Triple<String, String, String>>, private val switches: SnapshotStateMap<String, Boolean>, private val onSaved: () -> Unit, private val saving: MutableState<Boolean>, private val confirm: MutableState<Boolean>, private val error: MutableState<String>) {
    @Composable
    operator fun invoke() {
    // The button stays disabled while a save is in flight.
    val enabled = !saving.value
    TextButton(onClick = {
        saving.value = true
        scope.launch {
            try {
                // With no loaded snapshot this throws, and the generic catch below reports it as a
                // failed save.
                val source = original.value!!
                withContext(Dispatchers.IO) { savePolicy(path, token, booking, numbers, booleanFields.map { it.first }, switches, source) }
                confirm.value = false
                onSaved()
            } catch (cancel: CancellationException) {
                // Rethrown so that cancelling the scope is not shown as a save error; finally
                // still resets saving.
                throw cancel
            } catch (_: Exception) { confirm.value = false; error.value = "Opslaan kon niet worden bevestigd of de instellingen zijn ondertussen gewijzigd. Laad de actuele instellingen voordat je opnieuw opslaat."; original.value = null } finally { saving.value = false }
        }
    }, enabled = enabled) { Text(if (saving.value) "Bezig…" else "Opslaan") }
}
}

/** Sends the loaded policy with only the changed fields replaced and returns the policy the server saved. */
internal fun savePolicy(path: String, token: String, booking: Boolean, numbers: Map<String, String>, booleanFields: List<String>, switches: Map<String, Boolean>, source: JSONObject): JSONObject {
    val current = ApiClient.request(path, token = token)
    // Booking numbers are compared as text, so an edited "15" against a stored 15 is unchanged;
    // switches are compared with optBoolean.
    val changes = if (booking) bookingSettings.map { it.key }.filter { numbers[it] != source.optString(it) } else booleanFields.filter { switches[it] != source.optBoolean(it) }
    // Abort when the server no longer holds the values the edits were based on.
    if (changes.any { !current.has(it) || current.opt(it)?.toString() != source.opt(it)?.toString() }) throw IllegalStateException("changed")
    val payload = JSONObject()
    (if (booking) bookingSettings.map { it.key } else planningPolicyKeys).forEach { check(current.has(it) && !current.isNull(it)); payload.put(it, current.get(it)) }
    // toInt throws on non-numeric input, aborting before any PUT is sent.
    changes.forEach { if (booking) payload.put(it, numbers[it]!!.toInt()) else payload.put(it, switches[it]!!) }
    return ApiClient.request(path, "PUT", payload, token)
}

internal fun putSettings(token: String, toggles: Map<String, Boolean>, original: JSONObject): JSONObject =
    savePolicy("/api/v1/planning/policy", token, false, emptyMap(), toggles.keys.toList(), toggles, original)

/**
 * A null snapshot fails here before any request is made.
 */
internal fun putBookingSettings(token: String, numbers: Map<String, String>, original: JSONObject?): JSONObject =
    savePolicy("/api/v1/planning/booking-policy", token, true, numbers, emptyList(), emptyMap(), original!!)
