/*
 * Downloads and verifies the update file on the IO dispatcher, then asks UpdateManager to open the
 * system installer, reporting progress and the result through messageState.
 */
package nl.melvinor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.UpdateManager

suspend fun installUpdate(
    ctx: Context,
    messageState: MutableState<String?>,
    update: UpdateManager.State,
) {
    try {
        messageState.value = "Update downloaden en controleren…"
        val file = withContext(Dispatchers.IO) { UpdateManager.downloadVerified(ctx, update) }
        val opened = UpdateManager.offerInstall(ctx, file)
        // False from offerInstall leads to a prompt to allow installs and tap again.
        messageState.value = if (opened) "Android-installatiescherm geopend" else "Sta installatie door Melvinor toe en tik daarna opnieuw op Update installeren"
    } catch (error: Exception) {
        // Any failure replaces the progress text with its message, which may be null and then
        // clears it.
        messageState.value = error.message
    }
}
