/*
 * Renders the confirm button of the completion-action dialog and, on click, sends the chosen
 * completion action from a coroutine. The composable body keeps one click lambda in the
 * composition and rebuilds it only when a captured input changes. It passes that lambda to a
 * TextButton that is enabled by canSubmit and whose label is built from the busy state. The click
 * runs onConfirm, which reads the selected action, clears the old error, marks the dialog busy and
 * launches sendCompletionAction with the shared states.
 */
package nl.melvinor.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import kotlinx.coroutines.launch

/**
 * Each instance is called as a composable lambda, and all of its inputs are fixed when it is
 * constructed.
 */
internal class CompletionActionConfirmButton(
    private val completionActionState: androidx.compose.runtime.MutableState<String?>,
    private val completionActionErrorState: androidx.compose.runtime.MutableState<String?>,
    private val completionActionBusyState: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val token: String?,
    private val appointmentId: String,
    private val completionActionReasonState: androidx.compose.runtime.MutableState<String>,
    private val db: nl.melvinor.app.data.local.OfflineStore,
    private val onRouteUpdated: (org.json.JSONObject) -> Unit,
    private val showCompletionActionDialogState: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingAmendmentIdState: androidx.compose.runtime.MutableState<String?>,
    private val visibleAppointmentStatusState: androidx.compose.runtime.MutableState<String?>,
    private val onMessage: (String) -> Unit,
    private val canSubmit: Boolean
) : @Composable () -> Unit {
    @Composable override fun invoke() { val composer = currentComposer; val changed = 0
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    1623137590,
                    changed,
                    -1,
                    "nl.melvinor.app.ProjectDetailScreen.<anonymous> (MainActivity.kt:1524)"
                )
            }
            // The replace group gives the remembered lambda a fixed slot, and endReplaceGroup must
            // close that group before the button is emitted.
            composer.startReplaceGroup(-957745071)
            // Every captured value is checked, so the click handler is rebuilt when any of them changes
            val invalid = composer.changed(completionActionState) or
                composer.changed(completionActionErrorState) or
                composer.changed(completionActionBusyState) or
                composer.changedInstance(scope) or
                composer.changed(token) or
                composer.changed(appointmentId) or
                composer.changed(completionActionReasonState) or
                composer.changedInstance(db) or
                composer.changed(onRouteUpdated) or
                composer.changed(showCompletionActionDialogState) or
                composer.changed(pendingAmendmentIdState) or
                composer.changed(visibleAppointmentStatusState) or
                composer.changed(onMessage)
            var onClick = composer.rememberedValue()
            // rememberedValue returns Empty on first composition, so the lambda is created then or
            // after an input changed; otherwise the stored instance is reused.
            if (invalid || onClick == androidx.compose.runtime.Composer.Companion.Empty) {
                onClick = {
                    onConfirm(
                        scope,
                        completionActionState,
                        completionActionErrorState,
                        completionActionBusyState,
                        onRouteUpdated,
                        onMessage,
                        token,
                        appointmentId,
                        completionActionReasonState,
                        db,
                        showCompletionActionDialogState,
                        pendingAmendmentIdState,
                        visibleAppointmentStatusState
                    )
                }
                // Storing the new lambda makes later clicks use the current states and callbacks.
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // canSubmit is left out of the invalid check because the lambda does not capture it;
            // it only sets the enabled flag, which is read on every call.
            TextButton(
                onClick = onClick as () -> Unit,
                enabled = canSubmit,
                content = completionActionConfirmLabel(completionActionBusyState)
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }

    private fun onConfirm(
        scope: kotlinx.coroutines.CoroutineScope,
        completionActionState: androidx.compose.runtime.MutableState<String?>,
        completionActionErrorState: androidx.compose.runtime.MutableState<String?>,
        completionActionBusyState: androidx.compose.runtime.MutableState<Boolean>,
        onRouteUpdated: (org.json.JSONObject) -> Unit,
        onMessage: (String) -> Unit,
        token: String?,
        appointmentId: String?,
        completionActionReasonState: androidx.compose.runtime.MutableState<String>,
        db: nl.melvinor.app.data.local.OfflineStore,
        showCompletionActionDialogState: androidx.compose.runtime.MutableState<Boolean>,
        pendingAmendmentIdState: androidx.compose.runtime.MutableState<String?>,
        visibleAppointmentStatusState: androidx.compose.runtime.MutableState<String?>
    ) {
        // With no action selected, the click does nothing: the old error stays and busy is not
        // set.
        val completionAction = completionActionState.value ?: return
        completionActionErrorState.value = null
        // Busy is set before the launch, so the label and the dismiss button react at once, before
        // the coroutine starts.
        completionActionBusyState.value = true
        // The coroutine gets the local action value rather than completionActionState, so changing
        // the selection after the click does not change this request.
        scope.launch(
            block = sendCompletionAction(
                onRouteUpdated,
                onMessage,
                token,
                appointmentId,
                completionAction,
                completionActionReasonState,
                db,
                showCompletionActionDialogState,
                completionActionBusyState,
                pendingAmendmentIdState,
                visibleAppointmentStatusState,
                completionActionErrorState
            )
        )
    }
}
