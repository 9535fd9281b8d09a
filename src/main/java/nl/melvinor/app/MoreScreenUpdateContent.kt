/*
 * Shows the update status from the UpdateManager.State given at construction. When installing is
 * possible, a button hands that same state back through onInstall.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import nl.melvinor.app.data.network.UpdateManager

internal class MoreScreenUpdateContent(
    private val update: UpdateManager.State,
    private val onInstall: (UpdateManager.State) -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The version is named only when an update is available. Otherwise the title says the app
        // is current.
        val title = when {
            update.available -> "Update ${update.versionName} beschikbaar"
            else -> "App is actueel"
        }
        Text(title, color = Navy, fontWeight = FontWeight.ExtraBold)

        if (update.mandatory) {
            Text("Verplichte update voor nieuwe synchronisatie", color = Orange, fontWeight = FontWeight.Bold)
        }
        Text(update.notes, color = Color.Gray, fontSize = 12.sp)

        // The button needs both an available update and a non-null url. An available update
        // without a url shows no install action.
        if (update.available && update.url != null) {
            val onClick: () -> Unit = { onInstall(update) }
            Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text("Update installeren") }
        }
    }
}
