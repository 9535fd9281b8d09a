package nl.melvinor.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** The click of a replacement vehicle's button: stages that vehicle through IncidentApplyChoices. */
class StageVehicleChoice(
    private val result: JSONObject,
    private val action: String,
    private val vehicle: JSONObject,
    private val label: String,
    private val incidentApplyTarget: MutableState<JSONObject?>,
    private val incidentApplyReason: MutableState<String>
) : () -> Any? {
    /**
     * The two Strings are action and label, so a swap would not fail a type check.
     */
    override fun invoke(): Any? =
        IncidentApplyChoices.stageVehicle(result, action, vehicle, label, incidentApplyTarget, incidentApplyReason)
}
