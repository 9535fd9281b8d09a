/*
 * Shows one stop with its details, work controls and two dialogs, and holds the helpers those
 * controls call. The status shown is local state, seeded from the stop and then changed by
 * work-button results and completion actions. It is not re-read from the stop. A work event gets a
 * device id, a unique client event id and a capture time before handleWorkEvent takes it. A
 * completion action goes through ApiClient.completionAction, after which a fresh route is fetched,
 * cached in the OfflineStore and passed to onRouteUpdated.
 */
package nl.melvinor.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

/** A route timestamp as local "HH:mm"; text that is no timestamp is shown as it is. */
fun routeLocalTime(value: String): String = runCatching {
    // Any parse failure returns the input unchanged, so plain "08:30" or "—" pass through. A
    // timestamp at 08:30 UTC shows as 10:30 on a device at UTC+2.
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault(value)

/** Builds the work event of a stop and hands it to handleWorkEvent; onDone runs once it is accepted or queued. */
fun projectDetailScreenWorkEvent(db: OfflineStore, appointmentId: String, projectId: String, onMessage: (String) -> Unit, scope: CoroutineScope, token: String?, kind: String, payload: JSONObject, onDone: () -> Unit) {
    // The whole event is built inside the coroutine because the device id is read from the store
    // on the IO dispatcher.
    scope.launch {
        // A missing device id becomes JSON null. The UUID makes every tap a distinct
        // client_event_id. The caller's payload object gets "source" added in place.
        val event = JSONObject()
            .put("device_id", withContext(Dispatchers.IO) { db.get("device_id") } ?: JSONObject.NULL)
            .put("client_event_id", "$kind-$appointmentId-${UUID.randomUUID()}")
            .put("event_type", kind)
            .put("captured_at", Instant.now().toString())
            .put("appointment_id", appointmentId)
            .put("project_id", projectId)
            .put("payload", payload.put("source", "melvinor_android"))
        // A null token is passed on as an empty string.
        handleWorkEvent(onMessage, onDone, token.orEmpty(), event, db)
    }
}

/** Label of the completion-action confirm button; follows the busy state. */
fun completionActionConfirmLabel(busy: MutableState<Boolean>): @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text(if (busy.value) "Bezig…" else "Bevestigen")
}

/** Sends the chosen completion action; a change leaves a pending amendment, a reopen a fresh route. */
fun sendCompletionAction(
    onRouteUpdated: (JSONObject) -> Unit,
    onMessage: (String) -> Unit,
    token: String?,
    appointmentId: String?,
    completionAction: String,
    completionActionReasonState: MutableState<String>,
    db: OfflineStore,
    showCompletionActionDialogState: MutableState<Boolean>,
    completionActionBusyState: MutableState<Boolean>,
    pendingAmendmentIdState: MutableState<String?>,
    visibleAppointmentStatusState: MutableState<String?>,
    completionActionErrorState: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    try {
        // The reason is trimmed before sending, and a null token or appointment id becomes an
        // empty string.
        val result = withContext(Dispatchers.IO) { ApiClient.completionAction(token.orEmpty(), appointmentId.orEmpty(), completionAction, completionActionReasonState.value.trim()) }
        // A reply without a status, or with the literal "null", keeps the status already shown.
        visibleAppointmentStatusState.value = result.optString("appointment_status").takeIf { it.isNotBlank() && it != "null" } ?: visibleAppointmentStatusState.value
        // The amendment id is overwritten on every success, so a reply without one clears any
        // pending amendment.
        pendingAmendmentIdState.value = result.optString("amendment_id").takeIf { it.isNotBlank() && it != "null" }
        // The dialog closes before the refresh, so a failed refresh does not undo the success.
        showCompletionActionDialogState.value = false
        onMessage(if (completionAction == "reopen") "Klus heropend" else "Wijziging van de oplevering vastgelegd")
        // Refresh errors are swallowed by runCatching, since the action itself already succeeded.
        // The route is cached before onRouteUpdated sees it.
        val fresh = runCatching { withContext(Dispatchers.IO) { fetchFreshSnapshot(token.orEmpty()).also { db.cacheFreshRoute(it) } } }.getOrNull()
        if (fresh != null) onRouteUpdated(fresh)
    } catch (error: Exception) {
        // For an HTTP error, the "detail" field of the JSON body is shown. If the body is not
        // JSON, the exception message is used, then the fixed fallback.
        completionActionErrorState.value = (error as? ApiClient.ApiHttpException)?.let { runCatching { JSONObject(it.responseBody).optString("detail") }.getOrNull() } ?: error.message ?: "Actie kon niet worden verzonden"
    } finally {
        // Busy is cleared on both success and failure, which re-enables the dialog controls.
        completionActionBusyState.value = false
    }
}

/**
 * Each kind here needs an entry in workStatuses with the same key. Otherwise a successful tap sets
 * the status to null.
 */
private val workButtons = listOf("travel_started" to "Onderweg", "arrived" to "Aangekomen", "job_started" to "Klus gestart", "job_paused" to "Pauze")
/**
 * Maps each sent kind to the status shown after it succeeds. For example, travel_started becomes
 * en_route.
 */
private val workStatuses = mapOf("travel_started" to "en_route", "arrived" to "arrived", "job_started" to "started", "job_paused" to "paused")
/**
 * The skip dialog needs one reason and one resolution chosen before it can be confirmed.
 */
private val skipReasons = listOf("no_access" to "Geen toegang", "customer_cancelled" to "Klant annuleert", "material_shortage" to "Materiaal ontbreekt", "weather_hold" to "Weer")
private val skipResolutions = listOf("replan" to "Opnieuw inplannen", "callback" to "Klant terugbellen")

@Composable
fun ProjectDetailScreen(token: String, db: OfflineStore, stop: JSONObject, onBack: () -> Unit, onMessage: (String) -> Unit, onIncident: () -> Unit, onComplete: () -> Unit, onAmend: (String) -> Unit, onRouteUpdated: (JSONObject?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val appointmentId = stop.optString("appointment_id")
    val projectId = stop.optString("project_id")
    // Holds an index from 0 to 2, matching the three tab titles below.
    val selectedTab = remember { mutableStateOf(0) }
    val showSkipDialog = remember { mutableStateOf(false) }
    val skipReasonCode = remember { mutableStateOf<String?>(null) }
    val skipResolution = remember { mutableStateOf<String?>(null) }
    val skipNote = remember { mutableStateOf("") }
    // This and pendingAmendmentId are keyed by appointmentId, so opening a different stop resets
    // them. The other remembered states carry over.
    val visibleAppointmentStatus = remember(appointmentId) { mutableStateOf<String?>(stop.optString("appointment_status")) }
    val pendingAmendmentId = remember(appointmentId) { mutableStateOf<String?>(null) }
    val completionAction = remember { mutableStateOf<String?>(null) }
    val completionActionReason = remember { mutableStateOf("") }
    val completionActionError = remember { mutableStateOf<String?>(null) }
    val completionActionBusy = remember { mutableStateOf(false) }
    val showCompletionActionDialog = remember { mutableStateOf(false) }
    val pendingPhoto = remember { mutableStateOf<File?>(null) }
    // Converts any value, including a non-true work result, to text for onMessage.
    val message: (Any?) -> Any? = { onMessage(it.toString()) }
    // pendingPhoto is shared between TakeJobPhoto, which fills it before launching the camera, and
    // JobPhotoTaken, which receives the camera's result.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) {
        JobPhotoTaken(projectId, scope, message, pendingPhoto, db, token)(it)
    }
    // A missing phone number or the literal "null" gives an empty string.
    val phone = stop.optString("customer_phone").takeIf { it.isNotBlank() && it != "null" } ?: ""
    // Without "address", the parts are joined with spaces. For example, "Straat 1", "1234 AB" and
    // "X" give "Straat 1 1234 AB X".
    val address = stop.optString("address").takeIf { it.isNotBlank() && it != "null" } ?: listOf("address_line", "postal_code", "city").map { stop.optString(it) }.filter { it.isNotBlank() && it != "null" }.joinToString(" ")
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onBack) { Text("← Terug naar dagroute") }
        Text("Project ${stop.optString("project_number", "—")}", color = Navy, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
        StatusChip(routeStatusLabel(visibleAppointmentStatus.value.orEmpty()), BlueSoft, Navy)
        TabRow(selectedTab.value) {
            listOf("Details", "Materiaal", "Notities").forEachIndexed { index, title -> Tab(selectedTab.value == index, { selectedTab.value = index }, text = { Text(title) }) }
        }
        ProjectDetailSection(stop, phone, address, selectedTab)
        // A completed stop shows the completion panel, and a cancelled one shows neither the panel
        // nor the work controls.
        if (visibleAppointmentStatus.value == "completed") {
            ProjectDetailCompletionPanel(pendingAmendmentId.value, onAmend, completionAction, completionActionReason, completionActionError, showCompletionActionDialog)
        } else if (visibleAppointmentStatus.value != "cancelled") {
            SectionTitle("Werkstatus")
            // A result of true sets the mapped status. Any other result is passed to message.
            workButtons.forEach { (kind, label) ->
                val onClick = SendWorkStatus(kind, { if (it == true) visibleAppointmentStatus.value = workStatuses[kind] else message(it) }, context, db, appointmentId, projectId, scope, token)
                OutlinedButton({ onClick() }, Modifier.fillMaxWidth()) { Text(label) }
            }
            OutlinedButton({ TakeJobPhoto(projectId, message, db, context, cameraLauncher, pendingPhoto)() }, Modifier.fillMaxWidth()) { Text("Foto maken") }
            OrangeButton("Opleveren", onComplete)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The choices and note are reset before the dialog opens, so no earlier selection
                // is preselected.
                TextButton({ skipReasonCode.value = null; skipResolution.value = null; skipNote.value = ""; showSkipDialog.value = true }) { Text("Klus overslaan") }
                TextButton(onIncident) { Text("Probleem melden") }
            }
        }
    }
    // The last argument enables the confirm button only when both a reason and a resolution are
    // chosen.
    if (showSkipDialog.value) AlertDialog(
        onDismissRequest = { showSkipDialog.value = false },
        title = { Text("Klus overslaan") },
        text = {
            Column {
                skipReasons.forEach { (code, label) -> Row(Modifier.clickable { skipReasonCode.value = code }, verticalAlignment = Alignment.CenterVertically) { RadioButton(skipReasonCode.value == code, { skipReasonCode.value = code }); Text(label) } }
                skipResolutions.forEach { (code, label) -> Row(Modifier.clickable { skipResolution.value = code }, verticalAlignment = Alignment.CenterVertically) { RadioButton(skipResolution.value == code, { skipResolution.value = code }); Text(label) } }
                OutlinedTextField(skipNote.value, { skipNote.value = it.take(1000) }, Modifier.fillMaxWidth(), label = { Text("Toelichting") })
            }
        },
        confirmButton = { SkipDialogConfirmButton(skipReasonCode.value, skipResolution.value, skipNote.value, db, appointmentId, projectId, onMessage, scope, token, showSkipDialog, onBack, skipReasonCode.value != null && skipResolution.value != null) },
        dismissButton = { SkipDialogCancelButton(showSkipDialog) },
    )
    // While a request is busy, tapping outside does not close the dialog. Confirm needs an action,
    // a non-blank reason, and no request in progress.
    if (showCompletionActionDialog.value) AlertDialog(
        onDismissRequest = { if (!completionActionBusy.value) showCompletionActionDialog.value = false },
        title = { Text("Status bewerken") },
        text = { ProjectDetailCompletionContent(completionActionReason, completionActionError, completionAction) },
        confirmButton = { CompletionActionConfirmButton(completionAction, completionActionError, completionActionBusy, scope, token, appointmentId, completionActionReason, db, onRouteUpdated, showCompletionActionDialog, pendingAmendmentId, visibleAppointmentStatus, onMessage, completionAction.value != null && completionActionReason.value.isNotBlank() && !completionActionBusy.value)() },
        dismissButton = { CompletionActionDismissButton(showCompletionActionDialog, completionActionBusy)() },
    )
}
