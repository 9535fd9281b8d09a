/*
 * Dialog button that closes the skip dialog by setting the shared visibility state to false, with
 * no other action.
 */
package nl.melvinor.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable fun SkipDialogCancelButton(showSkipDialog: MutableState<Boolean>) {
    TextButton(onClick = { showSkipDialog.value = false }) { Text("Annuleren") }
}
