/*
 * A queued entry holding an id, a kind label and a string payload.
 */
package nl.melvinor.app.data.local

data class PendingItem(
    val id: String,
    val kind: String,
    val payload: String,
)
