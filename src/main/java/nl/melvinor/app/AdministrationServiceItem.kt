/*
 * Shows a report row's service, or "Overig" when absent, beside its count, defaulting to 0.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun ColumnScope.AdministrationServiceItem(r: JSONObject) {
    val s = r.optString("service", "Overig")
    LabelValue(s, r.optInt("count", 0).toString())
}
