/*
 * Builds button content whose text follows the shared saving flag, so it recomposes when that flag
 * changes.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private fun saveButtonLabel(saving: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    Text(if (saving.value) "Opslaan…" else "Bevestigen")
}
