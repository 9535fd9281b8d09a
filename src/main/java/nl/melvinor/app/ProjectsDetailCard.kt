/*
 * Shows one project as a card: a row with its number, title and a customer/city line beside a
 * status chip, then a text button below it. The caller supplies the scope and the shared
 * selectedId, detail and error states. Tapping the button passes all of them and this id to
 * projectsScreenOpen, and the button label is drawn from id and selectedId.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun ColumnScope.ProjectsDetailCard(scope: CoroutineScope, token: String, id: String, p: JSONObject, selectedId: MutableState<String?>, detail: MutableState<JSONObject?>, error: MutableState<String?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Project ${p.optString("project_number", "—")}", color = Navy, fontWeight = FontWeight.ExtraBold)
            Text(p.optString("title"), fontSize = 12.sp)
            // Blank parts and JSON nulls are dropped before joining, so the separator appears only
            // when both customer and city are present.
            Text(listOf(p.optString("customer_name"), p.optString("city")).filter { it.isNotBlank() && it != "null" }.joinToString(" · "), color = Color.Gray, fontSize = 11.sp)
        }
        StatusChip(statusLabel(p.optString("status")), BlueSoft, Navy)
    }
    // The click runs projectsScreenOpen on the caller's scope with the shared states, so the row
    // itself keeps no state.
    TextButton(onClick = { scope.projectsScreenOpen(selectedId, token, detail, error, id) }) {
        ProjectDetailsLabel(id, selectedId)
    }
}
