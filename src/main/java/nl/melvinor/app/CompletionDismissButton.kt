/*
 * Text button labelled "Sluiten" that closes the signature dialog by clearing the shared flag,
 * leaving the drawn draft as it is.
 */
package nl.melvinor.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun CompletionDismissButton(showSignatureDialog: MutableState<Boolean>) {
    TextButton(
        onClick = {
            showSignatureDialog.value = false
        },
        enabled = true
    ) { Text("Sluiten") }
}
