/*
 * Describes a photo by kind, with an optional local path, media id and creation time.
 */
package nl.melvinor.app

data class CompletionPhoto(
    val kind: String,
    val localPath: String? = null,
    val mediaId: String? = null,
    val createdAt: String? = null
)
