/*
 * Runs the GPS refresh on Dispatchers.IO and reports the outcome through Compose state. Success
 * sets a waiting message and increments revision, and any other exception sets an error message.
 * The finally block then clears gpsRequestingEmployee so the label resets.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestGpsRefresh(
    token: String,
    employeeId: String?,
    gpsRequestMessage: MutableState<String?>,
    revision: MutableIntState,
    gpsRequestingEmployee: MutableState<String?>,
) {
    try {
        withContext(Dispatchers.IO) { fetchGpsRefresh(token, employeeId) }
        gpsRequestMessage.value = "Nieuwe GPS/ETA aangevraagd; wacht op de volgende routemeting."
        revision.intValue += 1
    } catch (e: CancellationException) {
        // Cancellation propagates instead of showing the error message.
        throw e
    } catch (e: Exception) {
        gpsRequestMessage.value = "GPS/ETA kon niet worden aangevraagd."
    } finally {
        gpsRequestingEmployee.value = null
    }
}
