package nl.melvinor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import nl.melvinor.app.data.local.OfflineStore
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
