/*
 * Shows one JSON row as card lines inside the caller's Column. A header row holds the display name
 * and a status chip. Below it come the route and project number, the planned city, the actual
 * coordinates when present, and an arrival estimate.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

@Composable
fun ColumnScope.LiveCardContent(row: JSONObject) {
    // The gps_stale flag picks all three chip arguments: the label and both colours. A missing key
    // reads as false, so the chip shows Live. The name takes weight 1f, so the chip keeps its own
    // width at the end.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Text(row.optString("display_name"), modifier = Modifier.weight(1f), color = Navy, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold); StatusChip(if (row.optBoolean("gps_stale")) "Offline/oud" else "Live", if (row.optBoolean("gps_stale")) OrangeSoft else GreenSoft, if (row.optBoolean("gps_stale")) Orange else Green) }
    Text("Route: ${row.optString("route_status", "—")} · ${row.optString("project_number", "—")}", fontSize = 12.sp)
    Text("Gepland: ${row.optString("city", "—")}", color = Color.Gray, fontSize = 12.sp)
    // Coordinates print with five decimals under Locale.ROOT, so the separator is always a dot:
    // 52.1 becomes 52.10000.
    if (!row.isNull("actual_latitude")) Text("Werkelijk: ${"%.5f".format(Locale.ROOT, row.optDouble("actual_latitude"))}, ${"%.5f".format(Locale.ROOT, row.optDouble("actual_longitude"))}", fontSize = 12.sp)
    // Minutes show only when eta_status is exactly "reliable". eta_seconds is divided by 60.0 and
    // rounded, so 150 becomes 2.5 and then 3 min.
    if (row.optString("eta_status") == "reliable") Text("Verwachte aankomst: ± ${(row.optInt("eta_seconds") / 60.0).roundToInt()} min", color = Green, fontSize = 12.sp, fontWeight = FontWeight.Bold) else Text("ETA: nog niet betrouwbaar", color = Color.Gray, fontSize = 12.sp)
}
