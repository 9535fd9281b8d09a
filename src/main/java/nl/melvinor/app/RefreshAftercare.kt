/*
 * Launches a coroutine that loads aftercare data on Dispatchers.IO into a state and puts any
 * failure message in a notice state.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

/**
 * Returns the Job from scope.launch, so a caller can cancel or join the refresh.
 */
fun refreshAftercare(scope: CoroutineScope, token: String, aftercare: MutableState<JSONObject>, notice: MutableState<String?>) = scope.launch {
    try {
        // The state is assigned only after the IO call returns, back in the scope's own context.
        aftercare.value = withContext(Dispatchers.IO) { ApiClient.aftercare(token) }
    } catch (e: Exception) {
        // A failed load keeps the old aftercare value, and an exception without a message sets the
        // notice to null.
        notice.value = e.message
    }
}
