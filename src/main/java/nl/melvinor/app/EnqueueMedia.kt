/*
 * Queues a media JSON object in OfflineStore under the "media" label, returning enqueue's string.
 */
package nl.melvinor.app

import nl.melvinor.app.data.local.OfflineStore
import org.json.JSONObject

suspend fun OfflineStore.enqueueMedia(media: JSONObject): String = enqueue("media", media)
