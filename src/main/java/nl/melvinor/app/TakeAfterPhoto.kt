package nl.melvinor.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import nl.melvinor.app.data.local.OfflineStore
import java.io.File

/**
 * Same fields and forwarding as TakeBeforePhoto; only the target function differs, so a
 * change to one must be repeated in the other.
 */
class TakeAfterPhoto(
    private val onMessage: (Any?) -> Any?,
    private val projectId: String,
    private val store: OfflineStore,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingFile: MutableState<File?>,
    private val pendingKind: MutableState<String?>,
) : () -> Any? {
    override fun invoke(): Any? {
        return takeAfterPhoto(onMessage, projectId, store, context, launcher, pendingFile, pendingKind)
    }
}

/** The "after" photo button of the completion: remembers the kind in [pendingKind] and opens the camera like a job photo. */
fun takeAfterPhoto(onMessage: (Any?) -> Any?, projectId: String, store: OfflineStore, context: Context, launcher: ManagedActivityResultLauncher<Uri, Boolean>, pendingFile: MutableState<File?>, pendingKind: MutableState<String?>): Any? {
    pendingKind.value = "after"
    return takeJobPhoto(projectId, onMessage, store, context, launcher, pendingFile)
}
