package nl.melvinor.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient

// Haalt het planningsbeleid op en bewaart de instelling voor het vooraf laden.
internal class HomeScreenPreloadTask(
    private val db: OfflineStore,
    private val token: String,
    private val preloadNext: androidx.compose.runtime.MutableState<Boolean>,
) {

    suspend operator fun invoke() {
        val policy = try {
            withContext(Dispatchers.IO) { ApiClient.planningPolicy(token) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed fetch leaves both the state and the stored setting unchanged.
            return
        }
        try {
            preloadNext.value = policy.getBoolean("auto_preload_next")
            // Stored as the text "true" or "false".
            db.put("auto_preload_next", preloadNext.value.toString())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Ontbrekend of ongeldig beleid: de huidige instelling blijft staan.
        }
    }
}
