/*
 * Runs CleanupAbandonedMedia on the IO dispatcher. A nonzero count of removed files is written to
 * message, and zero leaves message unchanged.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.local.OfflineStore

suspend fun clearStaleCameraFiles(db: OfflineStore, message: MutableState<String?>) {
    val removed = withContext(Dispatchers.IO) { CleanupAbandonedMedia(db)() }
    if (removed > 0) message.value = "$removed verlaten tijdelijk camerabestand(en) veilig opgeruimd"
}
