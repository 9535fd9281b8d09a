package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import nl.melvinor.app.data.local.OfflineStore
import java.io.File
import kotlinx.coroutines.launch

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

/** The camera result of a job photo: a taken photo of project [text] goes through handleCameraCapture with token [text1]; otherwise its empty file goes. */
fun mainActivityLambda72(text: String, scope: CoroutineScope, onResult: (Any?) -> Any?, state: MutableState<Any?>, store: OfflineStore, text1: String, value: Boolean): Any? {
    val file = state.value as? File ?: return null
    state.value = null
    if (!value) return file.delete()
    return scope.launch { handleCameraCapture(text, file, { onResult(it) }, store, text1) }
}
