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
 * Passes text, callback, store, context, launcher and state to mainActivityLambda78, in that
 * order, and returns its result.
 */
class MainActivityLambda78(
    private val text: String,
    private val onAction: (Any?) -> Any?,
    private val store: OfflineStore,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val state: MutableState<Any?>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return mainActivityLambda78(text, onAction, store, context, launcher, state)
    }
}

/**
 * A photo button: checks the offline media capacity, creates an empty file in files/pending-media for
 * project [text], keeps it in [state] and opens the camera on it through the FileProvider.
 */
fun mainActivityLambda78(text: String, onAction: (Any?) -> Any?, store: OfflineStore, context: Context, launcher: ManagedActivityResultLauncher<*, *>, state: MutableState<Any?>): Any? {
    if (!store.canAcceptMediaCapture()) return onAction("Offline media-opslag is vol; synchroniseer eerst voordat je nieuwe foto's maakt")
    val file = File(File(context.filesDir, "pending-media").apply { mkdirs() }, "$text-${UUID.randomUUID()}.jpg")
    state.value = file
    @Suppress("UNCHECKED_CAST")
    (launcher as ManagedActivityResultLauncher<Uri, Boolean>).launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
    return null
}
