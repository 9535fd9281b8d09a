/*
 * Confirm button for the signature dialog: it copies the draft strokes and the draft canvas size
 * into the committed signature state, then closes the dialog.
 */
package nl.melvinor.app

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

@Composable
fun CompletionSignatureButton(
    signatureDraftPoints: SnapshotStateList<Offset?>,
    signaturePoints: SnapshotStateList<Offset?>,
    signatureDraftSize: MutableState<IntSize>,
    signatureSize: MutableState<IntSize>,
    showSignatureDialog: MutableState<Boolean>,
) {
    // Enabled only once the draft holds at least two non-null points, since nulls are stroke
    // separators; clearing before addAll replaces the earlier signature instead of appending to
    // it.
    Button(
        onClick = {
            signaturePoints.clear()
            signaturePoints.addAll(signatureDraftPoints)
            signatureSize.value = signatureDraftSize.value
            showSignatureDialog.value = false
        },
        enabled = signatureDraftPoints.count { it != null } >= 2,
        colors = ButtonDefaults.buttonColors(containerColor = Green),
    ) { Text("Bevestig handtekening") }
}
