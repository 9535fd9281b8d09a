package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds five values and, when called with no arguments, passes them unchanged to
 * mainActivityLambda1.
 */
class MainActivityLambda1(
    private val scope: CoroutineScope,
    private val text: String,
    private val stateA: MutableState<Any?>,
    private val stateB: MutableState<Any?>,
    private val stateC: MutableState<Any?>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return mainActivityLambda1(scope, text, stateA, stateB, stateC)
    }
}

/** Reloads the planning policy and open incidents: [text] is the token, A/B the policy and incidents, C the notice. */
@Suppress("UNCHECKED_CAST")
fun mainActivityLambda1(scope: CoroutineScope, text: String, stateA: MutableState<Any?>, stateB: MutableState<Any?>, stateC: MutableState<Any?>): Any? =
    refreshPlanning(scope, text, stateA as MutableState<JSONObject?>, stateB as MutableState<JSONObject?>, stateC as MutableState<String?>)
