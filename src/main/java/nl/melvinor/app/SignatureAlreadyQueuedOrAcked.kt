/*
 * Always clears the completion's pending marker, then, outside amendment mode, reports whether its
 * media is pending or already acknowledged.
 */
package nl.melvinor.app

import nl.melvinor.app.data.local.OfflineStore

suspend fun OfflineStore.isSignatureAlreadyQueuedOrAcked(
    completionId: String,
    amendmentMode: Boolean
): Boolean {
    clearPendingCompletion(completionId)
    return !amendmentMode && (hasPendingMediaForCompletion(completionId) || get("completion_media_ack:$completionId") != null)
}
