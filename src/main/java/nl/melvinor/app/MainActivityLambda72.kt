package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import nl.melvinor.app.data.local.OfflineStore

/**
 * The Boolean received at call time goes last, after the six stored values, into
 * mainActivityLambda72.
 */
class MainActivityLambda72(
    private val text: String,
    private val scope: CoroutineScope,
    private val onResult: (Any?) -> Any?,
    private val state: MutableState<Any?>,
    private val store: OfflineStore,
    private val text1: String,
) : Function1<Boolean, Any?> {
    override fun invoke(value: Boolean): Any? {
        return mainActivityLambda72(text, scope, onResult, state, store, text1, value)
    }
}
