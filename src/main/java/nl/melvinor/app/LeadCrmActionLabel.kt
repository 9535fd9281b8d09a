/*
 * Chooses the action button text: "Afronden" when the next status is "completed", otherwise
 * "Heropenen".
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.LeadCrmActionLabel(next: String) {
    Text(if (next == "completed") "Afronden" else "Heropenen")
}
