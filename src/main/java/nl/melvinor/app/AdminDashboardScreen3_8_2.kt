package nl.melvinor.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.util.UUID

/** The incident-card option handlers that AdminDashboardScreen3_8_2_ExternalSyntheticLambda0/1 call. */
@Suppress("UNCHECKED_CAST")
object AdminDashboardScreen3_8_2 {
    /** Stages a replacement employee: (result, action, candidate, incidentApplyTarget, incidentApplyReason). */
    @JvmStatic
    fun `$r8$lambda$_nlQomn2SDnikxxXJ81y8dBsM_Q`(result: JSONObject, action: String, e: JSONObject, incidentApplyTarget: MutableState<*>, incidentApplyReason: MutableState<*>) {
        (incidentApplyTarget as MutableState<JSONObject?>).value = JSONObject().put("incident_id", result.optString("incident_id")).put("run_id", result.optString("run_id")).put("action", action).put("selected_id", e.optString("employee_id")).put("selected_label", e.optString("display_name")).put("request_id", UUID.randomUUID().toString())
        (incidentApplyReason as MutableState<String>).value = "Monteur vervangen na incident"
    }

    /** Stages a replacement vehicle: (result, action, vehicle, label, incidentApplyTarget, incidentApplyReason). */
    @JvmStatic
    fun `$r8$lambda$g8rQngoJk0ASi8_sTQBZddRauFw`(result: JSONObject, action: String, e: JSONObject, label: String, incidentApplyTarget: MutableState<*>, incidentApplyReason: MutableState<*>) {
        (incidentApplyTarget as MutableState<JSONObject?>).value = JSONObject().put("incident_id", result.optString("incident_id")).put("run_id", result.optString("run_id")).put("action", action).put("selected_id", e.optString("vehicle_id")).put("selected_label", label).put("request_id", UUID.randomUUID().toString())
        (incidentApplyReason as MutableState<String>).value = "Wagen wisselen na incident"
    }
}
