/*
 * Saves a job completion, or an amendment to one, in the offline queue and then tries to sync it
 * at once. It checks queue and media room first, writes the signature to a file only when none is
 * queued yet, builds the optional signature event, the optional job_completed status event and the
 * invoice addition, and queues all of them in one batch. The flush result decides the message and
 * whether onFinished gets a fresh snapshot, the given route or is not called. Any exception
 * deletes a signature file not yet queued and clears the submitting flag.
 */
package nl.melvinor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.File
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.local.OfflineCapacityException
import nl.melvinor.app.data.local.OfflineStore
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun finalizeCompletion(
    amendmentMode: Boolean,
    projectId: String,
    completionId: String,
    deviceId: String,
    appointmentId: String,
    baseDescription: String,
    customerName: String,
    onMessage: (String) -> Unit,
    onFinished: (JSONObject) -> Unit,
    routeJson: JSONObject,
    db: OfflineStore,
    ctx: Context,
    signaturePoints: SnapshotStateList<Offset?>,
    signatureSizeState: MutableState<IntSize>,
    extraDescriptionState: MutableState<String>,
    extraPriceState: MutableState<String>,
    amendmentId: String,
    generalNotesState: MutableState<String>,
    aftercareNotesState: MutableState<String>,
    token: String,
    submittingState: MutableState<Boolean>
) {
    // Declared outside the try so the catch block can delete a signature image written before a
    // later step threw; once queued, the file belongs to its media record.
    var signatureFile: File? = null
    // Stays null for amendments and when a signature is already queued or acknowledged, so the
    // batch then carries no media event.
    var signatureEvent: JSONObject? = null
    try {
        val signatureAlreadyQueued =
            withContext(Dispatchers.IO) {
                db.isSignatureAlreadyQueuedOrAcked(completionId, amendmentMode)
            }
        // Matches the parts queued below: an amendment queues only the invoice addition (1), a
        // known signature adds the status event (2), and otherwise the signature event is added
        // too (3).
        val queueRecordCount =
            if (amendmentMode) 1 else if (signatureAlreadyQueued) 2 else 3
        val hasQueueRoom =
            withContext(Dispatchers.IO) { db.checkQueueCapacity(queueRecordCount) }
        if (!hasQueueRoom) {
            throw OfflineCapacityException(
                "Offline wachtrij heeft onvoldoende ruimte voor deze oplevering; synchroniseer eerst"
            )
        }
        // Only a first completion without a queued signature needs the media check and a new
        // signature file.
        if (!amendmentMode && !signatureAlreadyQueued) {
            val hasMediaRoom = withContext(Dispatchers.IO) { db.canAcceptSignatureMedia() }
            if (!hasMediaRoom) {
                throw OfflineCapacityException(
                    "Offline media-opslag heeft onvoldoende ruimte voor de handtekening; synchroniseer eerst"
                )
            }
            val file =
                withContext(Dispatchers.IO) {
                    signatureFile(
                        ctx,
                        signaturePoints,
                        projectId,
                        signatureSizeState
                    )
                }
            // Kept outside the block so the catch can delete the file if enqueueing fails.
            signatureFile = file
            signatureEvent =
                JSONObject()
                    .put("project_id", projectId)
                    .put("media_kind", "signature")
                    .put("path", file.absolutePath)
                    .put("client_completion_id", completionId)
        }
        // Amendments send no status event; for completions the event id is derived from
        // completionId, so retrying the same completion repeats the same id.
        val status =
            if (amendmentMode) null
            else
                JSONObject()
                    .put("device_id", deviceId)
                    .put("client_event_id", "job-completed-$completionId")
                    .put("event_type", "job_completed")
                    .put("captured_at", Instant.now().toString())
                    .put("appointment_id", appointmentId)
                    .put("project_id", projectId)
                    .put(
                        "payload",
                        JSONObject()
                            .put("source", "melvinor_android")
                            .put("client_completion_id", completionId)
                    )
        // The original job is always the first line, one unit of "opdracht".
        val lines = JSONArray()
        lines.put(
            JSONObject()
                .put("description", baseDescription)
                .put("quantity", 1)
                .put("unit", "opdracht")
                .put("source", "original")
        )
        // An extra line is added only for a non-blank description; its price is optional.
        extraDescriptionState.value.trim().takeIf { it.isNotBlank() }?.let {
            description ->
            val line = JSONObject()
                .put("description", description)
                .put("quantity", 1)
                .put("unit", "stuk")
                .put("source", "extra")
            // A comma is accepted as decimal separator, e.g. "12,50" becomes 12.5 and then 1250
            // cents; text that does not parse gives null.
            val centPrice =
                extraPriceState.value
                    .trim()
                    .replace(",", ".")
                    .toDoubleOrNull()
                    ?.let { (it * 100).roundToInt() }
            // Negative or unparsable prices leave the line without a unit price, but the line is
            // still sent.
            if (centPrice != null && centPrice >= 0) {
                line.put("unit_price_cents", centPrice)
            }
            lines.put(line)
        }
        // Blank customer name and notes go out as JSON null; aftercare_required is true exactly
        // when aftercare notes are non-blank.
        val completionObject =
            JSONObject()
                .put("client_completion_id", completionId)
                .apply { if (amendmentMode) put("amendment_id", amendmentId) }
                .put("customer_name", customerName.ifBlank { JSONObject.NULL })
                .put("notes", generalNotesState.value.ifBlank { JSONObject.NULL })
                .put("aftercare_required", aftercareNotesState.value.isNotBlank())
                .put("aftercare_notes",
                    aftercareNotesState.value.ifBlank { JSONObject.NULL }
                )
                .put("lines", lines)
        val invoiceAddition =
            JSONObject()
                .put("project_id", projectId)
                .put("completion", completionObject)
        withContext(Dispatchers.IO) {
            db.enqueueCompletionBatch(signatureEvent, status, invoiceAddition)
        }
        // From here the file belongs to the queued media record, so the catch must not delete it.
        signatureFile = null

        val sync = withContext(Dispatchers.IO) { flushSync(token, db) }
        // Success needs both an empty queue and no failures; any leftover falls through to the
        // else branch.
        if (sync.remaining == 0 && sync.failed == 0) {
            val freshSnapshot =
                try {
                    // A failed snapshot fetch is swallowed, so the already stored completion is
                    // still reported as saved and the given route is used instead.
                    withContext(Dispatchers.IO) { fetchFreshSnapshot(token) }
                } catch (_: Exception) {
                    null
                }
            if (freshSnapshot != null) {
                withContext(Dispatchers.IO) { db.cacheFreshRoute(freshSnapshot) }
            }
            onMessage(
                if (amendmentMode) "Aanvulling op oplevering veilig opgeslagen"
                    else "Oplevering en factuurvoorstel veilig opgeslagen"
            )
            onFinished(freshSnapshot ?: routeJson)
        } else {
            // On failure or a block, submittingState is reset and onFinished is not called, so the
            // user stays on this screen to retry.
            if (sync.failed > 0 || sync.blocked) {
                submittingState.value = false
                onMessage(
                    if (amendmentMode)
                        "Aanvulling staat lokaal klaar maar synchronisatie is geblokkeerd; vernieuw en probeer opnieuw"
                    else
                        "Oplevering staat lokaal klaar maar synchronisatie is geblokkeerd; vernieuw de route en probeer gecontroleerd opnieuw"
                )
            } else {
                // Items still remaining without failure or block are treated as offline: the
                // screen finishes with the unchanged route.
                onMessage(
                    "Offline of tijdelijk niet bereikbaar; oplevering blijft veilig lokaal opgeslagen en wordt later gesynchroniseerd"
                )
                onFinished(routeJson)
            }
        }
    } catch (error: Exception) {
        // Removes only a signature written but not yet queued; a missing file is skipped.
        signatureFile?.takeIf { it.exists() }?.delete()
        submittingState.value = false
        onMessage(error.message ?: "Oplevering kon niet worden opgeslagen")
    }
}
