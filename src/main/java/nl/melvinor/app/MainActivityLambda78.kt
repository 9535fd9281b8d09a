package nl.melvinor.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import nl.melvinor.app.data.local.OfflineStore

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
