/*
 * Prepares a captured completion photo, queues it, then flushes sync and reports the outcome in
 * one Dutch message. Preparation and queueing run on the IO dispatcher, and a failure in either
 * deletes the file and stops. Sync errors come after queueing, so they are reported as local
 * storage rather than loss.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableIntState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.local.OfflineCapacityException
import nl.melvinor.app.data.local.OfflineStore
import org.json.JSONObject

/** Prepare the photo before confirming it, then isolate queueing from sync so local evidence is never reported as lost. */
suspend fun runCompletionPhotoUpload(
    kind: String,
    onMessage: (String) -> Unit,
    file: File,
    db: OfflineStore,
    projectId: String,
    mediaRevision: MutableIntState,
    token: String
) {
    val label = completionPhotoLabel(kind)
    val prepared = try {
        withContext(Dispatchers.IO) { file.prepareCameraMedia() }.also {
            // Runs only after preparation succeeds, and the queued entry refers to the photo by
            // its absolute path.
            withContext(Dispatchers.IO) { db.enqueueMedia(JSONObject().put("project_id", projectId).put("media_kind", kind).put("path", file.absolutePath)) }
        }
    } catch (error: OfflineCapacityException) {
        // The file is deleted here because nothing was queued for it.
        file.delete()
        onMessage(
            error.message
                ?: "$label kon niet veilig worden voorbereid; maak de foto opnieuw"
        )
        return
    } catch (error: Exception) {
        file.delete()
        onMessage(error.message ?: "$label kon niet veilig worden opgeslagen")
        return
    }
    return try {
        // Incremented both before and after the flush, which gives two revision changes for one
        // upload.
        mediaRevision.intValue += 1
        val sync = withContext(Dispatchers.IO) { flushSync(token, db) }
        mediaRevision.intValue += 1
        onMessage(
            when {
                // Failures outrank the remaining count; for example, failed 0, remaining 2 and
                // normalized true give the "verkleind en lokaal" message.
                sync.failed > 0 -> "$label lokaal bewaard; synchronisatie vereist controle"
                sync.remaining == 0 && prepared.normalized -> "$label verkleind en veilig opgeslagen"
                sync.remaining == 0 -> "$label veilig opgeslagen"
                prepared.normalized -> "$label verkleind en lokaal opgeslagen; upload volgt zodra er verbinding is"
                else -> "$label lokaal opgeslagen; upload volgt zodra er verbinding is"
            }
        )
    } catch (error: OfflineCapacityException) {
        onMessage(
            error.message
                ?: "$label kon niet veilig worden voorbereid; maak de foto opnieuw"
        )
    } catch (_: Exception) {
        onMessage("$label lokaal opgeslagen; synchronisatie volgt automatisch zodra er verbinding is")
    }
}

/** The Dutch name of a completion photo kind, used at the start of its messages. */
fun completionPhotoLabel(kind: String): String = when (kind) {
    "before" -> "Foto vooraf"
    "after" -> "Foto achteraf"
    else -> "Foto"
}
