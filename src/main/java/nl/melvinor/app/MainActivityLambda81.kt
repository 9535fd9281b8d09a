package nl.melvinor.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import nl.melvinor.app.data.local.OfflineStore
import java.io.File
import kotlinx.coroutines.launch

class MainActivityLambda81(
    private val text: String,
    private val scope: CoroutineScope,
    private val onResult: (Any?) -> Any?,
    private val stateA: MutableState<Any?>,
    private val stateB: MutableState<Any?>,
    private val store: OfflineStore,
    private val counter: MutableIntState,
    private val text1: String,
) : Function1<Boolean, Any?> {
    /**
     * The Boolean received here is appended after all eight stored values, so mainActivityLambda81
     * must take it last.
     */
    override fun invoke(value: Boolean): Any? {
        return mainActivityLambda81(text, scope, onResult, stateA, stateB, store, counter, text1, value)
    }
}

/** The camera result of a completion photo: file [stateA] of kind [stateB] for project [text] is uploaded with token [text1]. */
fun mainActivityLambda81(text: String, scope: CoroutineScope, onResult: (Any?) -> Any?, stateA: MutableState<Any?>, stateB: MutableState<Any?>, store: OfflineStore, counter: MutableIntState, text1: String, value: Boolean): Any? {
    val file = stateA.value as? File ?: return null
    val kind = stateB.value as? String ?: "after"
    stateA.value = null
    if (!value) return file.delete()
    return scope.launch { runCompletionPhotoUpload(kind, { onResult(it) }, file, store, text, counter, text1) }
}
