package nl.melvinor.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.util.UUID

/** The incident-card option handlers that StageEmployeeChoice and StageVehicleChoice call. */
object IncidentApplyChoices {
    /** Stages a replacement employee: (result, action, candidate, incidentApplyTarget, incidentApplyReason). */
    @JvmStatic
    fun stageEmployee(result: JSONObject, action: String, employee: JSONObject, incidentApplyTarget: MutableState<JSONObject?>, incidentApplyReason: MutableState<String>) {
        incidentApplyTarget.value = JSONObject().put("incident_id", result.optString("incident_id")).put("run_id", result.optString("run_id")).put("action", action).put("selected_id", employee.optString("employee_id")).put("selected_label", employee.optString("display_name")).put("request_id", UUID.randomUUID().toString())
        incidentApplyReason.value = "Monteur vervangen na incident"
    }

    /** Stages a replacement vehicle: (result, action, vehicle, label, incidentApplyTarget, incidentApplyReason). */
    @JvmStatic
    fun stageVehicle(result: JSONObject, action: String, vehicle: JSONObject, label: String, incidentApplyTarget: MutableState<JSONObject?>, incidentApplyReason: MutableState<String>) {
        incidentApplyTarget.value = JSONObject().put("incident_id", result.optString("incident_id")).put("run_id", result.optString("run_id")).put("action", action).put("selected_id", vehicle.optString("vehicle_id")).put("selected_label", label).put("request_id", UUID.randomUUID().toString())
        incidentApplyReason.value = "Wagen wisselen na incident"
    }
}
