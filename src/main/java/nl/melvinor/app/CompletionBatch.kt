/*
 * Queues a completion together with its optional signature media and completed event as one batch,
 * returning the store's strings.
 */
package nl.melvinor.app

import nl.melvinor.app.data.local.OfflineStore
import org.json.JSONObject

suspend fun OfflineStore.enqueueCompletionBatch(
    signatureMedia: JSONObject?,
    completedEvent: JSONObject?,
    completionQueue: JSONObject
): List<String> = enqueueBatch(
    buildList {
        // Entries go in the order media, work event, completion, and null inputs are skipped, so a
        // batch holds one to three entries.
        signatureMedia?.let { add("media" to it) }
        completedEvent?.let { add("work_event" to it) }
        add("completion" to completionQueue)
    }
)
