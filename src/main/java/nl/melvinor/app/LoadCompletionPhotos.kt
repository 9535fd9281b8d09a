/*
 * Refreshes the completion photo list for a project, running the collection on the IO dispatcher;
 * a blank project id just empties the list without touching storage or network.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.local.OfflineStore

suspend fun loadCompletionPhotos(projectId: String, completionPhotos: MutableState<List<CompletionPhoto>>, db: OfflineStore, token: String) {
    if (projectId.isBlank()) {
        completionPhotos.value = emptyList()
        return
    }
    completionPhotos.value = withContext(Dispatchers.IO) {
        collectCompletionPhotos(db, projectId, token)
    }
}
