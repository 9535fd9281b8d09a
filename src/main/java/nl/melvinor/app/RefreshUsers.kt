/*
 * Launches a coroutine that, when isAdmin holds, fetches the user list on Dispatchers.IO into a
 * state and reports failures in a notice.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Returns the Job; for a non-admin it completes at once and leaves users and notice unchanged.
 */
fun refreshUsers(
    isAdmin: Boolean,
    scope: CoroutineScope,
    token: String,
    users: MutableState<JSONObject>,
    notice: MutableState<String?>,
) = scope.launch {
    // Only an admin may list the accounts, so nothing is requested otherwise.
    if (!isAdmin) return@launch
    try {
        users.value = withContext(Dispatchers.IO) { fetchUsers(token) }
    } catch (e: Exception) {
        // The notice is set on failure but not cleared on success, so an older message stays
        // visible.
        notice.value = e.message
    }
}
