/*
 * Draws a project's detail in three titled blocks. Address, work description and phone come from
 * project, while the materials and appointments lists come from detail. Missing, blank or null
 * fields are left out. An absent or empty list shows a grey placeholder line instead.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun ColumnScope.ProjectsDetailInfo(project: JSONObject, detail: JSONObject) {
    SectionTitle("Projectinformatie")
    // optString yields the text "null" for JSON nulls, so those are skipped like blanks
    val adres = listOf(project.optString("address_line"), project.optString("postal_code"), project.optString("city")).filter { it.isNotBlank() && it != "null" }.joinToString(" ")
    if (adres.isNotBlank()) LabelValue("Adres", adres)
    project.optString("description").takeIf { it.isNotBlank() && it != "null" }?.let { LabelValue("Werk", it) }
    project.optString("customer_phone").takeIf { it.isNotBlank() && it != "null" }?.let { LabelValue("Telefoon", it) }
    Spacer(Modifier.height(7.dp))
    SectionTitle("Materialen")
    // Lists come from detail, while address and contact fields come from project.
    val materials = detail.optJSONArray("materials")
    if (materials == null || materials.length() == 0) Text("Geen materiaalregels.", color = Color.Gray, fontSize = 11.sp)
    else for (i in 0 until materials.length()) materials.optJSONObject(i)?.let { m -> Text("• ${m.optString("name")} · ${m.optDouble("quantity", 0.0)} · ${statusLabel(m.optString("status"))}", fontSize = 11.sp) }
    Spacer(Modifier.height(7.dp))
    SectionTitle("Afspraken")
    val appointments = detail.optJSONArray("appointments")
    if (appointments == null || appointments.length() == 0) Text("Geen afspraken.", color = Color.Gray, fontSize = 11.sp)
    else for (i in 0 until appointments.length()) appointments.optJSONObject(i)?.let { a -> Text("• ${a.optString("starts_at").replace('T', ' ').take(16)} · ${statusLabel(a.optString("status"))}", fontSize = 11.sp) }
}
