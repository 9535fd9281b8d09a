package nl.melvinor.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import nl.melvinor.app.data.local.OfflineStore

/**
 * Same fields and forwarding as MainActivityLambda92; only the target function differs, so a
 * change to one must be repeated in the other.
 */
class MainActivityLambda90(
    private val onAction: (Any?) -> Any?,
    private val text: String,
    private val store: OfflineStore,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val stateA: MutableState<Any?>,
    private val stateB: MutableState<Any?>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return mainActivityLambda90(onAction, text, store, context, launcher, stateA, stateB)
    }
}

/** The "before" photo button of the completion: remembers the kind in [stateB] and opens the camera like a job photo. */
fun mainActivityLambda90(onAction: (Any?) -> Any?, text: String, store: OfflineStore, context: Context, launcher: ManagedActivityResultLauncher<*, *>, stateA: MutableState<Any?>, stateB: MutableState<Any?>): Any? {
    stateB.value = "before"
    return mainActivityLambda78(text, onAction, store, context, launcher, stateA)
}
