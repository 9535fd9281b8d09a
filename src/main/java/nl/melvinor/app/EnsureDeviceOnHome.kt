package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.security.SecureTokenStore
import org.json.JSONObject

/**
 * Adds no behaviour of its own: forwards every argument unchanged and in order to ensureDevice.
 */
fun ensureDeviceOnHome(
    employeeId: String,
    planner: Boolean,
    scope: CoroutineScope,
    db: OfflineStore,
    token: String,
    secure: SecureTokenStore,
    message: MutableState<String>,
    routeJson: MutableState<JSONObject?>
) = ensureDevice(employeeId, planner, scope, db, token, secure, message, routeJson)
