package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.security.SecureTokenStore
import org.json.JSONObject

/**
 * Adds no behaviour of its own: starts ensureDevice in scope with the other arguments unchanged and
 * in order; planner is not used by it.
 */
fun ensureDeviceOnHome(
    employeeId: String?,
    planner: Boolean,
    scope: CoroutineScope,
    db: OfflineStore,
    token: String,
    secure: SecureTokenStore,
    message: MutableState<String?>,
    routeJson: MutableState<JSONObject?>
) = scope.launch { ensureDevice(employeeId, db, token, secure, message, routeJson) }
