/*
 * Holds an id, title and description, and data class equality compares all three strings.
 */
package nl.melvinor.app

data class WorkspaceEntry(
    val id: String,
    val title: String,
    val description: String,
)
