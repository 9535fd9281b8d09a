/*
 * Renders a cancel button that closes a confirm dialog by clearing the shared confirm flag, and is
 * disabled while saving is true.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ConfirmDismissButton(
    private val saving: MutableState<Boolean>,
    private val confirm: MutableState<Boolean>,
) {
    @Composable operator fun invoke() {
        // Only confirm is written here; saving is only read, so the button enables again once its
        // owner clears saving.
        TextButton(
            onClick = { confirm.value = false },
            enabled = !saving.value,
            content = buttonLabel,
        )
    }
}

// The cancel label of the confirm dialogs.
private val buttonLabel: @Composable RowScope.() -> Unit = { Text("Annuleren") }
