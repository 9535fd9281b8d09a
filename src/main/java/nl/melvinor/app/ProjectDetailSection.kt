/*
 * Renders one stop's details inside a column, picking content from the caller-held tab index. Tab
 * 0 shows the customer, location, expected arrival, job type and description. Tab 1 lists material
 * lines, and tab 2 shows notes. Every value is read from the stop JSON with fallbacks, so missing
 * fields show placeholder text. Any other index renders nothing.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable fun ColumnScope.ProjectDetailSection(stop: JSONObject, phone: String, address: String, selectedTab: MutableState<Int>) {
    when (selectedTab.value) {
        0 -> { LabelValue("Klant", stop.optString("customer_name", "—")); Text(phone, fontSize = 13.sp, color = Color.Gray); Spacer(Modifier.height(8.dp)); LabelValue("Locatie", address)
            // Blank strings and the literal text "null" count as absent here; that text is what
            // org.json's optString returns for a JSON null.
            val eta = stop.optString("eta_expected_arrival").takeIf { it.isNotBlank() && it != "null" }; val delay = stop.optInt("eta_delay_minutes", 0); val etaStatus = stop.optString("eta_status")
            // For example, reliable with delay 5 gives the time plus "(+5 min uitloop)", and delay
            // 0 gives "(op schema)". Propagated with delay 0 gives only the time.
            LabelValue("Verwachte aankomst", when { eta != null && etaStatus == "reliable" -> "${routeLocalTime(eta)} ${if (delay > 0) "(+$delay min uitloop)" else "(op schema)"}"; eta != null && etaStatus == "propagated" -> "${routeLocalTime(eta)}${if (delay > 0) " (+$delay min)" else ""}"; etaStatus == "calculating" -> "ETA wordt berekend"; else -> "Nog geen actuele ETA" })
            Spacer(Modifier.height(8.dp)); LabelValue("Soort klus", stop.optString("work_type").takeIf { it.isNotBlank() && it != "null" } ?: stop.optString("title").takeIf { it.isNotBlank() && it != "null" } ?: "Werkzaamheden")
            stop.optString("description").takeIf { it.isNotBlank() && it != "null" }?.let { LabelValue("Werk", it) } }
        1 -> { SectionTitle("Benodigde materialen"); val mats = stop.optJSONArray("materials")
            if (mats == null || mats.length() == 0) Text("Geen materiaalregels lokaal beschikbaar.", color = Color.Gray, fontSize = 13.sp) else repeat(mats.length()) { val m = mats.optJSONObject(it) ?: return@repeat
                // Null or blank fields are dropped, so name "Kabel", a null quantity and status
                // "besteld" give "Kabel · besteld".
                val text = listOf("name", "quantity", "status").mapNotNull { k -> if (m.isNull(k)) null else m.optString(k).takeIf { x -> x.isNotBlank() } }.joinToString(" · ")
                if (text.isNotBlank()) Text(text, fontSize = 13.sp) } }
        2 -> { SectionTitle("Notities"); Text((if (stop.isNull("notes")) "" else stop.optString("notes")).ifBlank { "Geen notities lokaal beschikbaar." }, fontSize = 13.sp) }
    }
}
