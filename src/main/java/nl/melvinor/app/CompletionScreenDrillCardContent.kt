/*
 * Renders a card header in a column: a bold project number and a gray title from an optional JSON
 * object, with fixed text when it is null.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

internal class CompletionScreenDrillCardContent(
    private val current: JSONObject?,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // optString never returns null, so the dash fallback applies only when current itself is
        // null, not when the key is missing.
        Text(
            "Project ${current?.optString("project_number") ?: "—"}",
            color = Navy,
            fontWeight = FontWeight.Bold,
        )
        Text(
            current?.optString("title") ?: "Uitgevoerde werkzaamheden",
            color = Color.Gray,
        )
    }
}
