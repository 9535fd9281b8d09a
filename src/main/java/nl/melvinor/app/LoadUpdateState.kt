/*
 * Checks for an update off the main thread and stores the state; on failure updateState keeps its
 * previous value and the error text goes to messageState.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.UpdateManager

suspend fun loadUpdateState(
    updateState: MutableState<UpdateManager.State?>,
    messageState: MutableState<String?>,
) {
    try {
        updateState.value = withContext(Dispatchers.IO) { UpdateManager.check() }
    } catch (error: Exception) {
        messageState.value = error.message
    }
}
