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
    // Disabled while saving, so a second tap cannot start another PUT.
    val enabled = !saving.value
    TextButton(onClick = {
        saving.value = true
        scope.launch {
            try {
                // A failed save nulls original, so retrying without a reload throws here and shows
                // the error again.
                val source = original.value!!
                withContext(Dispatchers.IO) {
                    val current = ApiClient.request(path, token = token)
                    // A change is a field whose edited value differs from the loaded one; booking
                    // numbers are compared as strings.
                    val changes = if (booking) bookingSettings.map { it.key }.filter { numbers[it] != source.optString(it) } else booleanFields.map { it.first }.filter { switches[it] != source.optBoolean(it) }
                    // Abort when the server no longer holds the values the edits were based on.
                    if (changes.any { !current.has(it) || current.opt(it)?.toString() != source.opt(it)?.toString() }) throw IllegalStateException("changed")
                    val payload = JSONObject()
                    (if (booking) bookingSettings.map { it.key } else planningPolicyKeys).forEach { if (!current.has(it) || current.isNull(it)) throw IllegalStateException("Check failed."); payload.put(it, current.get(it)) }
                    // A non-numeric booking entry makes toInt throw into the failure path.
                    changes.forEach { if (booking) payload.put(it, numbers[it]!!.toInt()) else payload.put(it, switches[it]!!) }
                    ApiClient.request(path, "PUT", payload, token)
                }
                confirm.value = false
                onSaved()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) { confirm.value = false; error.value = "Opslaan kon niet worden bevestigd of de instellingen zijn ondertussen gewijzigd. Laad de actuele instellingen voordat je opnieuw opslaat."; original.value = null } finally { saving.value = false }
        }
    }, enabled = enabled) { Text(if (saving.value) "Bezig…" else "Opslaan") }
}
}
