/*
 * Shows a bold orange label that reads as a refresh action when this project's id is the selected
 * one, and as project details otherwise.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.ProjectDetailsLabel(id: String, selectedId: MutableState<String?>) {
    Text(if (selectedId.value == id) "Details vernieuwen" else "Projectdetails", color = Orange, fontWeight = FontWeight.Bold)
}
