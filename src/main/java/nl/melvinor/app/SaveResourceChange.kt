/*
 * Posts a resource change on the IO dispatcher, then clears the pending change whether the post
 * succeeds or fails. On success onSaved receives the created id, and on failure an error message
 * is set instead.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient

private suspend fun saveResourceChange(
    vehiclePage: Boolean,
    change: ResourceChange,
    token: String,
    saving: MutableState<Boolean>,
    pending: MutableState<ResourceChange?>,
    error: MutableState<String?>,
    onSaved: (String?) -> Unit
) {
    try {
        val response = withContext(Dispatchers.IO) { ApiClient.request(change.path, "POST", change.body, token) }
        // Cleared before onSaved runs, so the callback already sees no pending change.
        pending.value = null
        // The created id is reported only on the vehicle page.
        val createdId = if (vehiclePage) response.optString("id").ifBlank { null } else null
        onSaved(createdId)
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates; pending and error stay unchanged.
        throw e
    } catch (e: Exception) {
        pending.value = null
        error.value = "Opslaan kon niet worden bevestigd. Vernieuw en controleer eerst of de wijziging al is verwerkt voordat je opnieuw opslaat."
    } finally {
        // Runs on every exit, including cancellation, so saving never stays true.
        saving.value = false
    }
}
