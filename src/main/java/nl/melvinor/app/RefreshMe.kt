/*
 * Reloads the profile for the current token on the IO dispatcher; it needs a non-null token, and
 * request errors reach the caller.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

suspend fun refreshMe(
    tokenState: MutableState<String?>,
    meState: MutableState<JSONObject?>,
) {
    meState.value = withContext(Dispatchers.IO) { ApiClient.me(tokenState.value!!) }
}
