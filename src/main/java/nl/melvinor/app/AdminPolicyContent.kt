/*
 * Renders the planning policy as label/value rows read from the JSON held in policy; a missing key
 * shows the default given to optString, optInt or optBoolean.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun ColumnScope.AdminPolicyContent(policy: MutableState<JSONObject?>) {
    SectionTitle("Werkbare planningsvoorwaarden")
    // While policy is null, each call is skipped, so this row reads null–null.
    LabelValue("Werkdag", "${policy.value?.optString("workday_start","07:00")}–${policy.value?.optString("workday_end","17:30")}")
    LabelValue("Max gepland", "${policy.value?.optInt("max_planned_minutes",600)} min")
    LabelValue("Max overwerk", "${policy.value?.optInt("max_overtime_minutes",60)} min")
    LabelValue("Minimum buffer", "${policy.value?.optInt("min_buffer_minutes",15)} min")
    LabelValue("Geen toegang wachten", "${policy.value?.optInt("no_access_wait_minutes",15)} min")
    LabelValue("GPS oud na", "${policy.value?.optInt("gps_stale_seconds",300)} sec")
    // Only an explicit false gives Uit; a missing key or a null policy gives Aan.
    LabelValue("Automatisch voorladen", if (policy.value?.optBoolean("auto_preload_next",true)==false) "Uit" else "Aan")
}
