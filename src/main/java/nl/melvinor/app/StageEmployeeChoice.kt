package nl.melvinor.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** The click of a replacement employee's button: stages that employee through IncidentApplyChoices. */
class StageEmployeeChoice(
    private val result: JSONObject,
    private val action: String,
    private val employee: JSONObject,
    private val incidentApplyTarget: MutableState<JSONObject?>,
    private val incidentApplyReason: MutableState<String>
) : () -> Any? {
    override fun invoke(): Any? =
        IncidentApplyChoices.stageEmployee(result, action, employee, incidentApplyTarget, incidentApplyReason)
}
