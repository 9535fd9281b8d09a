package nl.melvinor.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import nl.melvinor.app.data.local.OfflineStore

/**
 * Passes onAction first, then text, store, context, launcher and both states to
 * mainActivityLambda92.
 */
class MainActivityLambda92(
    private val onAction: (Any?) -> Any?,
    private val text: String,
    private val store: OfflineStore,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val stateA: MutableState<Any?>,
    private val stateB: MutableState<Any?>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return mainActivityLambda92(onAction, text, store, context, launcher, stateA, stateB)
    }
}

/** The "after" photo button of the completion: remembers the kind in [stateB] and opens the camera like a job photo. */
fun mainActivityLambda92(onAction: (Any?) -> Any?, text: String, store: OfflineStore, context: Context, launcher: ManagedActivityResultLauncher<*, *>, stateA: MutableState<Any?>, stateB: MutableState<Any?>): Any? {
    stateB.value = "after"
    return mainActivityLambda78(text, onAction, store, context, launcher, stateA)
}
