/*
 * Checks the stored session token against the server's profile endpoint. On success it fills the
 * profile and the MFA-setup flag, and on any failure it clears the in-memory token. Nothing runs
 * while blocked or without a token.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import nl.melvinor.app.security.SecureTokenStore
import org.json.JSONObject

suspend fun checkSession(
    secure: SecureTokenStore,
    tokenState: MutableState<String?>,
    blockedState: MutableState<Boolean>,
    meState: MutableState<JSONObject?>,
    mfaSetupNeededState: MutableState<Boolean>,
) {
    val token = tokenState.value
    if (token == null || blockedState.value) return
    try {
        val me = withContext(Dispatchers.IO) { ApiClient.me(tokenState.value!!) }
        meState.value = me
        // Setup is needed only when the profile says MFA is required but not enabled; a missing
        // key reads as false.
        mfaSetupNeededState.value =
            meState.value?.optBoolean("mfa_required") == true && meState.value?.optBoolean("mfa_enabled") != true
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the caller is not treated as a failed check that logs the
        // user out.
        throw cancelled
    } catch (error: Exception) {
        // A session the server refuses is discarded; after a network or server error it stays
        // stored for the next start.
        if ((error as? ApiClient.ApiHttpException)?.statusCode in setOf(401, 403)) secure.remove("session")
        tokenState.value = null
    }
}
