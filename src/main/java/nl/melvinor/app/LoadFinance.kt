/*
 * Fetches finance data on the IO dispatcher and stores it in finance, clearing notice on success
 * or putting the exception message there on failure.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal fun refreshFinance(
    scope: CoroutineScope,
    token: String, 
    finance: MutableState<JSONObject?>, 
    notice: MutableState<String?>
) {
    // Returns as soon as the coroutine is launched, so callers cannot wait for the result.
    scope.launch {
        try {
            finance.value = withContext(Dispatchers.IO) { ApiClient.finance(token) }
            notice.value = null
        } catch (e: Exception) {
            notice.value = e.message
        }
    }
}
