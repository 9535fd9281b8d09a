/*
 * Cancel button for the confirmation: it clears confirm and is disabled while a request is busy.
 */
package nl.melvinor.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun CancelButton(busyState: MutableState<Boolean>, confirmState: MutableState<Boolean>) { TextButton({ setConfirm(confirmState, false) }, enabled = !isBusy(busyState)) { Text("Annuleren") } }
