/*
 * Sends a task status change on the IO dispatcher, then sets a result notice and clears the
 * pending flag whatever the outcome.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun updateLeadTaskStatus(
    path: String,
    task: JSONObject,
    next: String,
    token: String,
    notice: MutableState<String>,
    revision: MutableIntState,
    pending: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { sendTaskUpdate(path, task, next, token) }

        notice.value =
            if (next == "completed") "Opvolgtaak afgerond." else "Opvolgtaak heropend."

        // Bumped only after a successful send, so a failed call leaves the revision unchanged.
        revision.intValue++
    } catch (e: Exception) {
        notice.value = "Wijziging niet bevestigd. Vernieuw en controleer de taakstatus."
    } finally {
        // Cleared on success and failure alike.
        pending.value = false
    }
}
