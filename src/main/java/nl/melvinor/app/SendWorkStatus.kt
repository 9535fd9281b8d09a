package nl.melvinor.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import nl.melvinor.app.data.local.OfflineStore
import org.json.JSONObject

/**
 * No-argument callback that passes its eight stored values, in constructor order, to
 * sendWorkStatus.
 */
class SendWorkStatus(
    private val eventType: String,
    private val onAction: (Any?) -> Any?,
    private val context: Context,
    private val store: OfflineStore,
    private val appointmentId: String,
    private val projectId: String,
    private val scope: CoroutineScope,
    private val token: String,
) : () -> Any? {
    override fun invoke(): Any? {
        return sendWorkStatus(eventType, onAction, context, store, appointmentId, projectId, scope, token)
    }
}

/**
 * A work-status button: sends event [eventType] for appointment [appointmentId] of project [projectId] with [token];
 * [onAction] gets its message, then true once the event is accepted or queued.
 */
fun sendWorkStatus(eventType: String, onAction: (Any?) -> Any?, context: Context, store: OfflineStore, appointmentId: String, projectId: String, scope: CoroutineScope, token: String): Any? =
    projectDetailScreenWorkEvent(store, appointmentId, projectId, { onAction(it) }, scope, token, eventType, JSONObject()) { onAction(true) }
