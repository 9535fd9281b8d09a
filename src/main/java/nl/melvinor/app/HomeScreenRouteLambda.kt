package nl.melvinor.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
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
