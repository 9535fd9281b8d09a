/*
 * Gathers the before, during and after photos of one project from two sources: queued offline
 * media items whose files still exist on disk, and the media list in the server's project detail.
 * A queued payload that fails to parse is dropped on its own, and a failed server call gives no
 * remote photos instead of an error. The two lists are merged, deduplicated and sorted for
 * display.
 */
package nl.melvinor.app

import java.io.File
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

suspend fun collectCompletionPhotos(db: OfflineStore, projectId: String, token: String): List<CompletionPhoto> {
    val local = db.queued().mapNotNull { item ->
        if (item.kind != "media") return@mapNotNull null
        runCatching {
            val obj = JSONObject(item.payload)
            val kind = obj.optString("media_kind")
            val path = obj.optString("path")
            if (obj.optString("project_id") == projectId && kind in setOf("before", "during", "after") && path.isNotBlank() && File(path).exists()) {
                CompletionPhoto(kind, localPath = path)
            } else null
        }.getOrNull()
    }
    val remote = runCatching {
        val detail = ApiClient.projectDetail(token, projectId)
        val media = detail.optJSONArray("media")
        buildList {
            if (media != null) {
                for (i in 0 until media.length()) {
                    val item = media.optJSONObject(i) ?: continue
                    val kind = item.optString("media_kind")
                    val id = item.optString("id")
                    if (kind in setOf("before", "during", "after") && id.isNotBlank()) {
                        add(CompletionPhoto(kind, mediaId = id, createdAt = item.optString("created_at")))
                    }
                }
            }
        }
    }.getOrElse { emptyList() }
    // Remote entries come first, so distinctBy keeps the server copy when keys match; the sort
    // falls back to the path, then to an empty string.
    return (remote + local).distinctBy { it.mediaId ?: it.localPath }.sortedBy { it.createdAt ?: it.localPath ?: "" }
}
