package nl.melvinor.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Forwards to the enclosing lambda's generated bridge. */
class AdminDashboardScreen3_8_2_ExternalSyntheticLambda1(
    @JvmField val `f$0`: JSONObject,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: JSONObject,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>
) : () -> Any? {
    /**
     * The fields are passed on in order f$0 to f$5. The two Strings sit in f$1 and f$3, so a swap
     * would not fail a type check.
     */
    override fun invoke(): Any? =
        AdminDashboardScreen3_8_2.`$r8$lambda$g8rQngoJk0ASi8_sTQBZddRauFw`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`)
}
