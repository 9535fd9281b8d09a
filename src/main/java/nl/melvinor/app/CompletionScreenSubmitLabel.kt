/*
 * Picks the text for a submit button row from two inputs: whether the screen is in amendment mode
 * and whether a submission is running.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class CompletionScreenSubmitLabel(
    private val amendmentMode: Boolean,
    private val submitting: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            when {
                // The submitting check comes first, so the progress text replaces both save texts
                // while busy, still worded by mode.
                submitting.value -> if (amendmentMode) "Aanvulling verwerken…" else "Oplevering verwerken…"
                amendmentMode -> "✓  Aanvulling opslaan"
                else -> "✓  Oplevering definitief opslaan"
            },
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
