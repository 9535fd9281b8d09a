/*
 * Describes a bounded integer setting, with its key, label, description and limits.
 */
package nl.melvinor.app

data class NumberSetting(
    val key: String,
    val label: String,
    val description: String,
    val min: Int,
    val max: Int,
)
