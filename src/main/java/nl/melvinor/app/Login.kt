/*
 * Signs in with email, password and one-time code, then stores the returned token and publishes it
 * to state.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import nl.melvinor.app.security.SecureTokenStore

suspend fun loginAndStore(
    secure: SecureTokenStore,
    email: String,
    password: String,
    otp: String,
    tokenState: MutableState<String?>,
    mfaSetupNeededState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            ApiClient.login(email, password, otp)
        }
        // The token is persisted before the state update, so a later start can restore the
        // session.
        secure.save("session", result.token)
        tokenState.value = result.token
        mfaSetupNeededState.value = result.mfaSetupRequired
        errorState.value = null
    } catch (error: Exception) {
        // On any failure the token and MFA state keep their old values and only the message is
        // shown, which may be null.
        errorState.value = error.message
    }
}
