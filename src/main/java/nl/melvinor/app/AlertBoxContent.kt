/*
 * Draws one line of alert text with 12 dp padding, a fixed ARGB colour and semi-bold weight.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content of the alert card
@Composable
internal fun ColumnScope.AlertBoxContent(
    text: String,
) {
    // As a ColumnScope extension, this can only be called from inside a Column's content lambda.
    Text(
        text = text,
        modifier = Modifier.padding(12.dp),
        color = Color(0xFFB42318),
        fontWeight = FontWeight.SemiBold
    )
}
