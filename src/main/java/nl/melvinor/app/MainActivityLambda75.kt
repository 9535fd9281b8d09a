package nl.melvinor.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import nl.melvinor.app.data.local.OfflineStore
import org.json.JSONObject

/**
 * No-argument callback that passes its eight stored values, in constructor order, to
 * mainActivityLambda75.
 */
class MainActivityLambda75(
    private val text: String,
    private val onAction: (Any?) -> Any?,
    private val context: Context,
    private val store: OfflineStore,
    private val text1: String,
    private val text2: String,
    private val scope: CoroutineScope,
    private val text3: String,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return mainActivityLambda75(text, onAction, context, store, text1, text2, scope, text3)
    }
}

/**
 * A work-status button: sends event type [text] for appointment [text1] of project [text2] with token [text3];
 * [onAction] gets its message, then true once the event is accepted or queued.
 */
fun mainActivityLambda75(text: String, onAction: (Any?) -> Any?, context: Context, store: OfflineStore, text1: String, text2: String, scope: CoroutineScope, text3: String): Any? =
    projectDetailScreenWorkEvent(store, text1, text2, { onAction(it) }, scope, text3, text, JSONObject()) { onAction(true) }
