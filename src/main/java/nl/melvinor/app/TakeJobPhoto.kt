package nl.melvinor.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import nl.melvinor.app.data.local.OfflineStore
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

/**
 * Passes project id, callback, store, context, launcher and pending photo to takeJobPhoto, in that
 * order, and returns its result.
 */
class TakeJobPhoto(
    private val projectId: String,
    private val onMessage: (Any?) -> Any?,
    private val store: OfflineStore,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingPhoto: MutableState<File?>,
) : () -> Any? {
    override fun invoke(): Any? {
        return takeJobPhoto(projectId, onMessage, store, context, launcher, pendingPhoto)
    }
}

/**
 * A photo button: checks the offline media capacity, creates an empty file in files/pending-media for
 * project [projectId], keeps it in [pendingPhoto] and opens the camera on it through the FileProvider.
 */
fun takeJobPhoto(projectId: String, onMessage: (Any?) -> Any?, store: OfflineStore, context: Context, launcher: ManagedActivityResultLauncher<Uri, Boolean>, pendingPhoto: MutableState<File?>): Any? {
    if (!store.canAcceptMediaCapture()) return onMessage("Offline media-opslag is vol; synchroniseer eerst voordat je nieuwe foto's maakt")
    val file = File(File(context.filesDir, "pending-media").apply { mkdirs() }, "$projectId-${UUID.randomUUID()}.jpg")
    pendingPhoto.value = file
    launcher.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
    return null
}
