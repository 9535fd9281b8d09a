package nl.melvinor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import nl.melvinor.app.data.local.OfflineStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The call below passes all twenty-one values in constructor order, so adding or reordering a
 * field needs the same change there and in mainActivityLambda84.
 */
class MainActivityLambda84(
    private val text0: String,
    private val text1: String,
    private val onResult: (Any?) -> Any?,
    private val flag: Boolean,
    private val store: OfflineStore,
    private val items: SnapshotStateList<*>,
    private val scope: CoroutineScope,
    private val state7: MutableState<Any?>,
    private val text8: String,
    private val text9: String,
    private val text10: String,
    private val onAction: (Any?) -> Any?,
    private val json: JSONObject,
    private val context: Context,
    private val state14: MutableState<Any?>,
    private val state15: MutableState<Any?>,
    private val state16: MutableState<Any?>,
    private val text17: String,
    private val state18: MutableState<Any?>,
    private val state19: MutableState<Any?>,
    private val text20: String,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Returns whatever mainActivityLambda84 returns, unchanged.
        return mainActivityLambda84(
            text0, text1, onResult, flag, store, items, scope, state7, text8, text9, text10, onAction, json, context, state14, state15, state16, text17, state18, state19, text20
        )
    }
}

/**
 * The final completion submit: ignored while [state7] (submitting) is set; otherwise marks it and
 * runs finalizeCompletion with the device id stored at registration.
 */
fun mainActivityLambda84(
    text0: String, text1: String, onResult: (Any?) -> Any?, flag: Boolean, store: OfflineStore, items: SnapshotStateList<*>, scope: CoroutineScope, state7: MutableState<Any?>, text8: String, text9: String, text10: String, onAction: (Any?) -> Any?, json: JSONObject, context: Context, state14: MutableState<Any?>, state15: MutableState<Any?>, state16: MutableState<Any?>, text17: String, state18: MutableState<Any?>, state19: MutableState<Any?>, text20: String,
): Any? {
    if (state7.value == true) return null
    state7.value = true
    @Suppress("UNCHECKED_CAST")
    return scope.launch {
        val deviceId = withContext(Dispatchers.IO) { store.get("device_id") }.orEmpty()
        finalizeCompletion(flag, text0, text1, deviceId, text8, text9, text10, { onResult(it) }, { onAction(it) }, json, store, context, items as SnapshotStateList<Offset?>, state14 as MutableState<IntSize>, state15 as MutableState<String>, state16 as MutableState<String>, text17, state18 as MutableState<String>, state19 as MutableState<String>, text20, state7 as MutableState<Boolean>)
    }
}
