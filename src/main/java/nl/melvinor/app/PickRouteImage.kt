package nl.melvinor.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.local.OfflineStore

/**
 * Adapts the captured screen values into a no-argument function that forwards all of them to
 * pickRouteImage.
 */
private class PickRouteImage(
    val scope: CoroutineScope,
    val context: Context,
    val launcher: ManagedActivityResultLauncher<String, Uri?>,
    val store: OfflineStore,
    val token: String,
    val afterImageStored: MutableState<(suspend () -> Unit)?>,
    val cancelImagePick: MutableState<(() -> Unit)?>,
    val notice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = pickRouteImage(scope, context, launcher, store, token, afterImageStored, cancelImagePick, notice)
}

/**
 * An image-picker button on the route: checks the offline media capacity, keeps the queue sync to
 * run once the picked image is stored ([afterImageStored]) and how to give up ([cancelImagePick]), clears the
 * pending text ([notice]) and opens the picker.
 */
internal fun pickRouteImage(
    scope: CoroutineScope,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    store: OfflineStore,
    token: String,
    afterImageStored: MutableState<(suspend () -> Unit)?>,
    cancelImagePick: MutableState<(() -> Unit)?>,
    notice: MutableState<String?>,
) {
    if (!store.canAcceptMediaCapture()) { notice.value = "Offline media-opslag is vol; synchroniseer eerst voordat je nieuwe foto's toevoegt"; return }
    afterImageStored.value = { withContext(Dispatchers.IO) { flushSync(token, store) } }
    cancelImagePick.value = { afterImageStored.value = null; cancelImagePick.value = null }
    notice.value = null
    launcher.launch("image/*")
}
