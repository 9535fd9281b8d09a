package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds five values and, when called with no arguments, passes them unchanged to
 * refreshPlanningAction.
 */
class RefreshPlanningAction(
    private val scope: CoroutineScope,
    private val token: String,
    private val policy: MutableState<JSONObject?>,
    private val incidents: MutableState<JSONObject?>,
    private val notice: MutableState<String?>,
) : () -> Any? {
    override fun invoke(): Any? {
        return refreshPlanningAction(scope, token, policy, incidents, notice)
    }
}

/** Reloads the planning policy and open incidents into [policy] and [incidents]; [notice] gets a failure. */
fun refreshPlanningAction(scope: CoroutineScope, token: String, policy: MutableState<JSONObject?>, incidents: MutableState<JSONObject?>, notice: MutableState<String?>): Any? =
    refreshPlanning(scope, token, policy, incidents, notice)
