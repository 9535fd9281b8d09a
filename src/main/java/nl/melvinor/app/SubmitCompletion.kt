/*
 * Wraps the final completion submit in a no-argument callback. submitCompletion blocks repeat
 * submits with the submitting flag, then reads the stored device id on IO inside a coroutine and
 * hands every value to finalizeCompletion. Nothing in this code sets submitting back to false; it
 * is passed to finalizeCompletion along with the rest.
 */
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
 * field needs the same change there and in submitCompletion.
 */
class SubmitCompletion(
    private val projectId: String,
    private val completionId: String,
    private val onMessage: (Any?) -> Any?,
    private val amendmentMode: Boolean,
    private val store: OfflineStore,
    private val signaturePoints: SnapshotStateList<Offset?>,
    private val scope: CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val appointmentId: String,
    private val baseDescription: String,
    private val customerName: String,
    private val onFinished: (Any?) -> Any?,
    private val routeJson: JSONObject,
    private val context: Context,
    private val signatureSize: MutableState<IntSize>,
    private val extraDescription: MutableState<String>,
    private val extraPrice: MutableState<String>,
    private val amendmentId: String,
    private val generalNotes: MutableState<String>,
    private val aftercareNotes: MutableState<String>,
    private val token: String,
) : () -> Any? {
    override fun invoke(): Any? {
        // Returns whatever submitCompletion returns, unchanged.
        return submitCompletion(
            projectId, completionId, onMessage, amendmentMode, store, signaturePoints, scope, submitting, appointmentId, baseDescription, customerName, onFinished, routeJson, context, signatureSize, extraDescription, extraPrice, amendmentId, generalNotes, aftercareNotes, token
        )
    }
}

/**
 * The final completion submit: ignored while [submitting] is set; otherwise marks it and
 * runs finalizeCompletion with the device id stored at registration.
 */
fun submitCompletion(
    projectId: String, completionId: String, onMessage: (Any?) -> Any?, amendmentMode: Boolean, store: OfflineStore, signaturePoints: SnapshotStateList<Offset?>, scope: CoroutineScope, submitting: MutableState<Boolean>, appointmentId: String, baseDescription: String, customerName: String, onFinished: (Any?) -> Any?, routeJson: JSONObject, context: Context, signatureSize: MutableState<IntSize>, extraDescription: MutableState<String>, extraPrice: MutableState<String>, amendmentId: String, generalNotes: MutableState<String>, aftercareNotes: MutableState<String>, token: String,
): Any? {
    // The check and the set both run on the calling thread before launch, so a second tap while
    // the first submit is running returns null and starts nothing.
    if (submitting.value) return null
    submitting.value = true
    // The result is the launched Job, or null when a submit was already running.
    return scope.launch {
        // A missing device id becomes an empty string rather than stopping the submit.
        val deviceId = withContext(Dispatchers.IO) { store.get("device_id") }.orEmpty()
        finalizeCompletion(amendmentMode, projectId, completionId, deviceId, appointmentId, baseDescription, customerName, { onMessage(it) }, { onFinished(it) }, routeJson, store, context, signaturePoints, signatureSize, extraDescription, extraPrice, amendmentId, generalNotes, aftercareNotes, token, submitting)
    }
}
