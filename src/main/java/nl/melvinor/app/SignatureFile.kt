package nl.melvinor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.File
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import java.util.UUID
import nl.melvinor.app.data.local.OfflineCapacityException
import nl.melvinor.app.data.local.OfflineStore

// Writes the drawn signature points to a PNG file for the given project.
fun signatureFile(
    ctx: Context,
    signaturePoints: SnapshotStateList<Offset?>,
    projectId: String,
    signatureSize: MutableState<IntSize>,
): File = saveSignaturePng(
    ctx,
    signaturePoints.toList(),
    signatureSize.value,
    projectId,
)

/**
 * Draws the strokes (a null point ends a stroke) in navy on white at the pad's size and writes them
 * as a PNG into files/pending-media; a file over OfflineStore's media reserve is refused.
 */
fun saveSignaturePng(ctx: Context, points: List<Offset?>, size: IntSize, projectId: String): File {
    val bitmap = Bitmap.createBitmap(size.width.coerceIn(1, 2048), size.height.coerceIn(1, 2048), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint().apply { color = Navy.toArgb(); strokeWidth = 4f; isAntiAlias = true; strokeCap = Paint.Cap.ROUND }
    points.zipWithNext().forEach { (start, end) -> if (start != null && end != null) canvas.drawLine(start.x, start.y, end.x, end.y, paint) }
    val file = File(File(ctx.filesDir, "pending-media").apply { mkdirs() }, "signature-$projectId-${UUID.randomUUID()}.png")
    try {
        file.outputStream().buffered().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (file.length() <= 0L || file.length() > OfflineStore.SIGNATURE_RESERVE_BYTES) throw OfflineCapacityException("Handtekening kon niet veilig worden opgeslagen")
    } catch (error: Exception) {
        file.delete()
        throw error
    } finally {
        bitmap.recycle()
    }
    return file
}
