package nl.melvinor.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** The click of a replacement employee's button: stages that employee through IncidentApplyChoices. */
class StageEmployeeChoice(
    @JvmField val result: JSONObject,
    @JvmField val action: String,
    @JvmField val employee: JSONObject,
    @JvmField val incidentApplyTarget: MutableState<JSONObject?>,
    @JvmField val incidentApplyReason: MutableState<String>
) : () -> Any? {
    override fun invoke(): Any? =
        IncidentApplyChoices.stageEmployee(result, action, employee, incidentApplyTarget, incidentApplyReason)
}
