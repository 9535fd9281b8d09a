/*
 * Shows a report row's status, turned into text by statusLabel, beside its count, defaulting to 0.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun ColumnScope.AdministrationStatusItem(r: JSONObject) {
    val s = r.optString("status")
    LabelValue(statusLabel(s), r.optInt("count", 0).toString())
}
