package nl.melvinor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.File

// Writes the drawn signature points to a PNG file for the given project.
fun signatureFile(
    ctx: Context,
    signaturePoints: SnapshotStateList<Offset>,
    projectId: String,
    signatureSize: MutableState<IntSize>,
): File = saveSignaturePng(
    ctx,
    signaturePoints.toList(),
    signatureSize.value,
    projectId,
)
