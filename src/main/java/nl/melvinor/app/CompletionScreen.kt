/*
 * Covers the completion flow of a route stop: a list of open stops, and a screen that collects
 * before and after photos, the customer's signature, extra work and notes, then submits. Photos
 * are read again from the store and the server whenever mediaRevision changes. The camera result
 * goes through CompletionPhotoTaken, which clears the pending file and either deletes it or starts
 * its upload. The signature is drawn in a dialog on a draft copy that is filled from the accepted
 * points each time it opens. In amendment mode the signature section is hidden and is not needed
 * to submit.
 */
package nl.melvinor.app

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.UUID
import nl.melvinor.app.data.local.OfflineStore
import org.json.JSONObject

/** The stops of the route still to be completed; a tap opens one by its project id. */
@Composable
fun CompletionEntryScreen(route: JSONObject?, onOpen: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Oplevering")
        val stops = route?.optJSONArray("stops")
        // A missing stops array gives an empty list. Stops whose appointment is completed or
        // cancelled are left out; any other status, including a missing one, counts as open.
        val open = (0 until (stops?.length() ?: 0)).mapNotNull { stops?.optJSONObject(it) }.filter { it.optString("appointment_status") !in setOf("completed", "cancelled") }
        if (open.isEmpty()) InfoBox("Geen klussen om op te leveren in de dagroute.")
        open.forEach { stop ->
            WorkspaceCard("Project ${stop.optString("project_number", "—")} · ${stop.optString("customer_name")}", stop.optString("title")) { onOpen(stop.optString("project_id")) }
        }
    }
}

/**
 * Shows nothing until the bitmap has loaded. Loading errors are swallowed, so a failed photo
 * simply never appears.
 */
@Composable
private fun CompletionPhotoThumb(photo: CompletionPhoto, token: String) {
    val context = LocalContext.current
    // Keyed by photo, so a different photo starts with an empty bitmap instead of showing the
    // previous image.
    val bitmap = remember(photo) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(photo) { runCatching { loadCompletionPhotoBitmap(photo, token, context, bitmap) } }
    bitmap.value?.let { Image(it.asImageBitmap(), completionPhotoLabel(photo.kind), Modifier.size(72.dp)) }
}

@Composable
fun CompletionScreen(token: String, db: OfflineStore, stop: JSONObject?, route: JSONObject?, amendmentId: String?, onMessage: (String) -> Unit, onRouteUpdated: (JSONObject?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val amendmentMode = amendmentId != null
    val projectId = stop?.optString("project_id").orEmpty()
    // rememberSaveable keeps one id for the same project and amendment across recreation, and
    // creates a new one when either of them changes.
    val completionId = rememberSaveable(projectId, amendmentId) { UUID.randomUUID().toString() }
    // Passed to the photo upload path. A change re-runs the photo load at the LaunchedEffect
    // below.
    val mediaRevision = remember { mutableIntStateOf(0) }
    val completionPhotos = remember { mutableStateOf<List<CompletionPhoto>>(emptyList()) }
    val pendingFile = remember { mutableStateOf<File?>(null) }
    val pendingKind = remember { mutableStateOf<String?>(null) }
    // Accepted signature points. Nulls are stored too but are not counted: at least two non-null
    // points count as a signature, both for the status text and for the submit button.
    val signaturePoints = remember { mutableStateListOf<Offset?>() }
    // The dialog draws only into this draft, so closing it through onDismissRequest leaves the
    // accepted signature unchanged.
    val signatureDraftPoints = remember { mutableStateListOf<Offset?>() }
    val signatureSize = remember { mutableStateOf(IntSize.Zero) }
    val signatureDraftSize = remember { mutableStateOf(IntSize.Zero) }
    val showSignatureDialog = remember { mutableStateOf(false) }
    val extraDescription = remember { mutableStateOf("") }
    val extraPrice = remember { mutableStateOf("") }
    val generalNotes = remember { mutableStateOf("") }
    val aftercareNotes = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // Adapts onMessage to the Any? callback type of the helpers by calling toString, so a null
    // message arrives as the text null.
    val message: (Any?) -> Any? = { onMessage(it.toString()) }
    // TakePicture reports only whether a picture was saved. CompletionPhotoTaken returns early
    // when no file is pending, deletes the file on false, and uploads it under the pending kind
    // (defaulting to after) on true.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) {
        CompletionPhotoTaken(projectId, scope, message, pendingFile, pendingKind, db, mediaRevision, token)(it)
    }
    // Runs again for a new project or after mediaRevision is bumped, so uploaded photos show up in
    // the row below.
    LaunchedEffect(projectId, mediaRevision.intValue) { loadCompletionPhotos(projectId, completionPhotos, db, token) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { with(CompletionScreenDrillCardContent(stop)) { invoke() } } }
        if (amendmentMode) InfoBox("Aanvulling: de originele oplevering blijft ongewijzigd.")
        SectionTitle("Foto's")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { completionPhotos.value.forEach { CompletionPhotoThumb(it, token) } }
        Text("${completionPhotos.value.count { it.kind == "before" }} vooraf · ${completionPhotos.value.count { it.kind == "after" }} achteraf", fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two buttons differ only in their helper, which receives the pendingFile and
            // pendingKind that the camera result reads back.
            OutlinedButton({ TakeBeforePhoto(message, projectId, db, context, cameraLauncher, pendingFile, pendingKind)() }) { Text("Foto vooraf") }
            OutlinedButton({ TakeAfterPhoto(message, projectId, db, context, cameraLauncher, pendingFile, pendingKind)() }) { Text("Foto achteraf") }
        }
        if (!amendmentMode) {
            SectionTitle("Handtekening klant")
            Text(if (signaturePoints.count { it != null } >= 2) "Handtekening vastgelegd" else "Nog geen handtekening", fontSize = 12.sp)
            // The draft is reset to the accepted points before the dialog opens, so each session
            // starts from the last accepted signature.
            OutlinedButton({ signatureDraftPoints.clear(); signatureDraftPoints.addAll(signaturePoints); showSignatureDialog.value = true }) { Text("Laat klant tekenen") }
        }
        SectionTitle("Extra werk")
        with(CompletionScreenExtrasContent(extraDescription, extraPrice)) { invoke() }
        OutlinedTextField(generalNotes.value, { generalNotes.value = it }, Modifier.fillMaxWidth(), label = { Text("Opmerkingen") })
        OutlinedTextField(aftercareNotes.value, { aftercareNotes.value = it }, Modifier.fillMaxWidth(), label = { Text("Nazorg nodig (optioneel)") })
        // Rebuilt on every composition from the current values. The work type falls back from
        // work_type (when not blank and not the text null) to the title, and then to
        // "Werkzaamheden". A missing route is passed as an empty object.
        val submit = SubmitCompletion(
            projectId, completionId, message, amendmentMode, db, signaturePoints, scope, submitting, stop?.optString("appointment_id").orEmpty(),
            stop?.optString("work_type")?.takeIf { it.isNotBlank() && it != "null" } ?: stop?.optString("title").orEmpty().ifBlank { "Werkzaamheden" },
            stop?.optString("customer_name")?.takeIf { it != "null" }.orEmpty(), { onRouteUpdated(it as JSONObject?) }, route ?: JSONObject(), context,
            signatureSize, extraDescription, extraPrice, amendmentId.orEmpty(),
            generalNotes, aftercareNotes, token,
        )
        // Disabled while submitting. A normal completion also needs a signature of at least two
        // points, but an amendment can be sent without one.
        Button({ submit() }, Modifier.fillMaxWidth(), enabled = !submitting.value && (amendmentMode || signaturePoints.count { it != null } >= 2), colors = ButtonDefaults.buttonColors(Green)) {
            with(CompletionScreenSubmitLabel(amendmentMode, submitting)) { invoke() }
        }
    }
    // Dismissing by tapping outside only closes the dialog; the confirm button receives both point
    // lists and both sizes.
    if (showSignatureDialog.value) AlertDialog(
        onDismissRequest = { showSignatureDialog.value = false },
        title = { Text("Handtekening") },
        text = { CompletionScreenSignatureContent(signatureDraftSize, showSignatureDialog, signatureDraftPoints)() },
        confirmButton = { CompletionSignatureButton(signatureDraftPoints, signaturePoints, signatureDraftSize, signatureSize, showSignatureDialog) },
        dismissButton = { CompletionDismissButton(showSignatureDialog) },
    )
}
