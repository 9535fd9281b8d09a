/*
 * Fetches MFA setup data for the token on the IO dispatcher and stores it in setup. Any exception
 * puts its message in err instead and leaves setup unchanged.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal suspend fun loadMfaSetup(token: String, setup: MutableState<JSONObject?>, err: MutableState<String?>) {
    try {
        setup.value = withContext(Dispatchers.IO) { ApiClient.mfaSetup(token) }
    } catch (ex: Exception) {
        err.value = ex.message
    }
}
