/*
 * Confirms the typed MFA code off the main thread, then runs onDone; any other failure puts its
 * message into err.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient

suspend fun confirmMfaCode(
    onDone: () -> Unit,
    token: String,
    code: MutableState<String>,
    err: MutableState<String?>,
) {
    try {
        withContext(Dispatchers.IO) { ApiClient.mfaConfirm(token, code.value) }
        onDone()
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as an error.
        throw e
    } catch (e: Exception) {
        err.value = e.message
    }
}
