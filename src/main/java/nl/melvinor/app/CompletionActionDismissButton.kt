/*
 * Renders the cancel button of the completion-action dialog, which closes the dialog by setting
 * its show state to false. The button is disabled while the busy state is true, so the dialog
 * cannot be cancelled while a submission is running. Its click lambda is remembered and rebuilt
 * only when the dialog state object changes.
 */
package nl.melvinor.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer

internal class CompletionActionDismissButton(
    private val showCompletionActionDialogState: androidx.compose.runtime.MutableState<Boolean>,
    private val completionActionBusyState: androidx.compose.runtime.MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable override fun invoke() { val composer = currentComposer; val changed = 0
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    -162265672,
                    changed,
                    -1,
                    "nl.melvinor.app.ProjectDetailScreen.<anonymous> (MainActivity.kt:1558)"
                )
            }
            // Reading the busy state during composition makes this button recompose, and so
            // re-enable, when busy turns false.
            val enabled = !completionActionBusyState.value
            composer.startReplaceGroup(-957671106)
            val invalid =
                composer.changed(showCompletionActionDialogState)
            var onClick = composer.rememberedValue()
            if (invalid || onClick == androidx.compose.runtime.Composer.Companion.Empty) {
                onClick = {
                    showCompletionActionDialogState.value = false
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            TextButton(
                onClick = onClick as () -> Unit,
                enabled = enabled,
                content = { Text("Annuleren") }
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
