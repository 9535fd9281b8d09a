/*
 * Tries to send a work event directly on the IO dispatcher. When that fails, errors worth retrying
 * queue the event offline, other errors mark it rejected, and a full store yields its own message.
 * One message is then shown, and onAccepted runs only when the event was sent or queued.
 */
package nl.melvinor.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nl.melvinor.app.data.local.OfflineCapacityException
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

suspend fun handleWorkEvent(
    onMessage: (String) -> Unit,
    onAccepted: (() -> Unit)?,
    token: String,
    event: JSONObject,
    db: OfflineStore
) {
    var rejected = false
    var capacityError: String? = null
    val queued = withContext(Dispatchers.IO) {
        try {
            ApiClient.workEvent(token, event)
            false
        } catch (error: Exception) {
            if (ApiClient.shouldQueueForRetry(error)) try {
                db.enqueue("work_event", event)
                true
            } catch (storageError: OfflineCapacityException) {
                capacityError = storageError.message
                false
            } else {
                // Errors that a retry would not fix are not queued.
                rejected = true
                false
            }
        }
    }
    onMessage(
        capacityError ?: when {
            rejected -> "Werkstatus niet geaccepteerd; synchroniseer de route en probeer opnieuw"
            queued -> "Offline opgeslagen; wordt later gesynchroniseerd"
            else -> "Werkstatus bijgewerkt"
        }
    )
    if (!rejected && capacityError == null) onAccepted?.invoke()
}
