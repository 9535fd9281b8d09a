/*
 * Prepares a captured photo on the IO dispatcher, records it as a media event in the offline
 * store, then flushes pending sync work and reports the result through onMessage. Whether the
 * event was stored decides how failures are handled: before that point the photo file is deleted,
 * and after it the file stays and sync is left to run later.
 */
package nl.melvinor.app

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nl.melvinor.app.data.SyncEngine
import nl.melvinor.app.data.local.OfflineCapacityException
import nl.melvinor.app.data.local.OfflineStore

import org.json.JSONObject

suspend fun handleCameraCapture(
    projectId: String,
    file: File,
    onMessage: (String) -> Unit,
    db: OfflineStore,
    token: String
) {
    // Set only once enqueueMedia returns, so a later flush failure never deletes a photo the queue
    // already refers to.
    var durableEventSaved = false
    try {
        val prepared = withContext(Dispatchers.IO) { file.prepareCameraMedia() }
        val event = JSONObject()
            .put("project_id", projectId)
            .put("media_kind", "during")
            .put("path", file.absolutePath)
        withContext(Dispatchers.IO) { db.enqueueMedia(event) }
        durableEventSaved = true
        val flush = withContext(Dispatchers.IO) { SyncEngine.flush(token, db) }
        onMessage(
            when {
                // Sync failures outrank everything else, so failed 1 with remaining 0 still asks
                // for a check.
                flush.failed > 0 -> "Foto lokaal bewaard; synchronisatie vereist controle"
                flush.remaining == 0 && prepared.normalized -> "Foto verkleind en veilig opgeslagen"
                flush.remaining == 0 -> "Foto veilig opgeslagen"
                prepared.normalized -> "Foto verkleind en lokaal opgeslagen; upload volgt zodra er verbinding is"
                else -> "Foto lokaal opgeslagen; upload volgt zodra er verbinding is"
            }
        )
    } catch (error: OfflineCapacityException) {
        if (!durableEventSaved) file.delete()
        onMessage(error.message ?: "Foto kon niet veilig worden voorbereid; maak de foto opnieuw")
    } catch (error: Exception) {
        if (!durableEventSaved) {
            file.delete()
            onMessage(error.message ?: "Foto kon niet veilig worden opgeslagen")
        } else {
            onMessage("Foto lokaal opgeslagen; synchronisatie volgt automatisch zodra er verbinding is")
        }
    }
}
