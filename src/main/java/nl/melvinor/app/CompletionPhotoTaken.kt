package nl.melvinor.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import nl.melvinor.app.data.local.OfflineStore
import java.io.File
import kotlinx.coroutines.launch

class CompletionPhotoTaken(
    private val projectId: String,
    private val scope: CoroutineScope,
    private val onMessage: (Any?) -> Any?,
    private val pendingFile: MutableState<File?>,
    private val pendingKind: MutableState<String?>,
    private val store: OfflineStore,
    private val mediaRevision: MutableIntState,
    private val token: String,
) : (Boolean) -> Any? {
    /**
     * The Boolean received here is appended after all eight stored values, so completionPhotoTaken
     * must take it last.
     */
    override fun invoke(taken: Boolean): Any? {
        return completionPhotoTaken(projectId, scope, onMessage, pendingFile, pendingKind, store, mediaRevision, token, taken)
    }
}

/** The camera result of a completion photo: file [pendingFile] of kind [pendingKind] for project [projectId] is uploaded with [token]. */
fun completionPhotoTaken(projectId: String, scope: CoroutineScope, onMessage: (Any?) -> Any?, pendingFile: MutableState<File?>, pendingKind: MutableState<String?>, store: OfflineStore, mediaRevision: MutableIntState, token: String, taken: Boolean): Any? {
    val file = pendingFile.value ?: return null
    val kind = pendingKind.value ?: "after"
    pendingFile.value = null
    if (!taken) return file.delete()
    return scope.launch { runCompletionPhotoUpload(kind, { onMessage(it) }, file, store, projectId, mediaRevision, token) }
}
