package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import nl.melvinor.app.data.local.OfflineStore
import java.io.File
import kotlinx.coroutines.launch

/**
 * The Boolean received at call time goes last, after the six stored values, into
 * jobPhotoTaken.
 */
class JobPhotoTaken(
    private val projectId: String,
    private val scope: CoroutineScope,
    private val onMessage: (Any?) -> Any?,
    private val pendingPhoto: MutableState<File?>,
    private val store: OfflineStore,
    private val token: String,
) : (Boolean) -> Any? {
    override fun invoke(taken: Boolean): Any? {
        return jobPhotoTaken(projectId, scope, onMessage, pendingPhoto, store, token, taken)
    }
}

/** The camera result of a job photo: a taken photo of project [projectId] goes through handleCameraCapture with [token]; otherwise its empty file goes. */
fun jobPhotoTaken(projectId: String, scope: CoroutineScope, onMessage: (Any?) -> Any?, pendingPhoto: MutableState<File?>, store: OfflineStore, token: String, taken: Boolean): Any? {
    val file = pendingPhoto.value ?: return null
    pendingPhoto.value = null
    if (!taken) return file.delete()
    return scope.launch { handleCameraCapture(projectId, file, { onMessage(it) }, store, token) }
}
