/*
 * Shows a signing pad, which is a fixed-height canvas, and a button that clears it. Drags are
 * recorded by detectSignatureDrag into a shared point list, and the canvas redraws that list as
 * connected line segments. The list, the measured size and the dialog flag all belong to the
 * caller, which reads the points and size afterwards.
 */
package nl.melvinor.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implementing the composable function type lets an instance be passed wherever a composable
 * lambda is expected.
 */
internal class CompletionScreenSignatureContent(
    private val signatureDraftSize: MutableState<IntSize>,
    private val showSignatureDialog: MutableState<Boolean>,
    private val signatureDraftPoints: SnapshotStateList<Offset?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            Text(
                "Laat de klant hieronder tekenen. Druk daarna op OK.",
                color = Color.Gray,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(10.dp))
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .background(Color.White, RoundedCornerShape(10.dp))
                    .border(1.dp, Line, RoundedCornerShape(10.dp))
                    .onSizeChanged { signatureDraftSize.value = it }
                    .pointerInput(showSignatureDialog.value) {
                        detectSignatureDrag(signatureDraftPoints)
                    },
            ) {
                // Each point is joined to the one before it, so [A, B, null, C, D] draws A–B and
                // C–D but no line from B to C, and a stroke of one point draws nothing.
                var previous: Offset? = null
                signatureDraftPoints.forEach { point ->
                    // A null entry separates two strokes
                    if (point == null) {
                        previous = null
                    } else {
                        val start = previous
                        if (start != null) {
                            drawLine(
                                color = Navy,
                                start = start,
                                end = point,
                                strokeWidth = 4f,
                            )
                        }
                        previous = point
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // Clearing the snapshot list triggers a redraw of an empty pad; the stored size is
            // left unchanged.
            TextButton({ signatureDraftPoints.clear() }) { Text("Wissen") }
        }
    }
}
