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
 * invokeRouteLambda.
 */
private class HomeScreenRouteLambda(
    val scope: CoroutineScope,
    val context: Context,
    val launcher: ManagedActivityResultLauncher<String, Uri?>,
    val store: OfflineStore,
    val token: String,
    val stateOne: MutableState<(suspend () -> Unit)?>,
    val stateTwo: MutableState<(() -> Unit)?>,
    val stateThree: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() = invokeRouteLambda(scope, context, launcher, store, token, stateOne, stateTwo, stateThree)
}

/**
 * An image-picker button on the route: checks the offline media capacity, keeps the queue sync to
 * run once the picked image is stored ([stateOne]) and how to give up ([stateTwo]), clears the
 * pending text ([stateThree]) and opens the picker.
 */
internal fun invokeRouteLambda(
    scope: CoroutineScope,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    store: OfflineStore,
    token: String,
    stateOne: MutableState<(suspend () -> Unit)?>,
    stateTwo: MutableState<(() -> Unit)?>,
    stateThree: MutableState<String?>,
) {
    if (!store.canAcceptMediaCapture()) { stateThree.value = "Offline media-opslag is vol; synchroniseer eerst voordat je nieuwe foto's toevoegt"; return }
    stateOne.value = { withContext(Dispatchers.IO) { flushSync(token, store) } }
    stateTwo.value = { stateOne.value = null; stateTwo.value = null }
    stateThree.value = null
    launcher.launch("image/*")
}
