/*
 * Pointer-input handler that turns drag gestures into entries of the signature draft list, from
 * which the strokes can be redrawn.
 */
package nl.melvinor.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Records stroke points, with null marking the end of a stroke; capped at 5000 entries.
suspend fun PointerInputScope.detectSignatureDrag(signatureDraftPoints: SnapshotStateList<Offset?>) {
    // Each callback checks the size itself, so once 5000 entries are reached nothing more is
    // added, end markers included.
    detectDragGestures(
        onDragStart = { offset ->
            if (signatureDraftPoints.size < 5000) signatureDraftPoints += offset
        },
        onDragEnd = {
            if (signatureDraftPoints.size < 5000) signatureDraftPoints += null
        },
        onDragCancel = {
            if (signatureDraftPoints.size < 5000) signatureDraftPoints += null
        }
    ) { change, _ ->
        if (signatureDraftPoints.size < 5000) signatureDraftPoints += change.position
    }
}
