package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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
