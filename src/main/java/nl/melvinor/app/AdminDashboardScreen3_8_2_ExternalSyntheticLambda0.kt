package nl.melvinor.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Forwards to the enclosing lambda's generated bridge. */
class AdminDashboardScreen3_8_2_ExternalSyntheticLambda0(
    @JvmField val `f$0`: JSONObject,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: JSONObject,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: MutableState<*>
) : () -> Any? {
    /**
     * The fields are passed on in order f$0 to f$4. Reordering them would feed values to the wrong
     * parameters.
     */
    override fun invoke(): Any? =
        AdminDashboardScreen3_8_2.`$r8$lambda$_nlQomn2SDnikxxXJ81y8dBsM_Q`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`)
}
