/*
 * Opens a stop in the background on the IO dispatcher. It first preloads the project's completion
 * photos into the cache, then finds that project's stop in today's cached route and selects it. A
 * failed preload is ignored, so the lookup still runs.
 */
package nl.melvinor.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal fun openStop(scope: CoroutineScope, selectedStop: MutableState<JSONObject?>, token: String, ctx: Context, projectId: String) = scope.launch {
    val stop = withContext(Dispatchers.IO) {
        runCatching { preloadCompletionPhotoPreviews(token, projectId, ctx.cacheDir) }
        // The stop of project projectId in today's locally cached route.
        runCatching { JSONObject(OfflineStore(ctx).cachedRoute(LocalDate.now().toString())!!).optJSONArray("stops") }.getOrNull()
            ?.let { stops -> (0 until stops.length()).mapNotNull { stops.optJSONObject(it) }.firstOrNull { it.optString("project_id") == projectId } }
    }
    // With no cached route or no matching stop, the selection stays unchanged.
    if (stop != null) selectedStop.value = stop
}

/** Downloads the project's before/after/during photos into the preview cache (cacheDir/completion-previews) unless already there. */
fun preloadCompletionPhotoPreviews(token: String, projectId: String, cacheDir: File) {
    val media = ApiClient.projectDetail(token, projectId).optJSONArray("media") ?: return
    val dir = File(cacheDir, "completion-previews").apply { mkdirs() }
    for (i in 0 until media.length()) {
        val item = media.optJSONObject(i) ?: continue
        if (item.optString("media_kind") !in setOf("before", "during", "after")) continue
        // The id becomes a file name, so an id such as "a/b" maps to "a_b.jpg". A blank id skips
        // the item.
        val file = File(dir, item.optString("id").replace(Regex("[^A-Za-z0-9-]"), "_").ifBlank { continue } + ".jpg")
        // Only missing or empty files are downloaded, so a zero-byte file is fetched again.
        if (!file.isFile || file.length() <= 0L) file.writeBytes(ApiClient.downloadMedia(token, item.optString("id")))
    }
}
