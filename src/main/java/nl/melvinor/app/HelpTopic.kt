/*
 * Immutable holder for one help entry's title, purpose, steps and effect text.
 */
package nl.melvinor.app

data class HelpTopic(
    val title: String,
    val purpose: String,
    val steps: String,
    val effect: String
)
