/*
 * Holds the filter values for a directory search.
 */
package nl.melvinor.app

/**
 * Every text field defaults to empty except attention, which starts at "all"; capitals starts
 * false.
 */
data class DirectoryFilters(
    val query: String = "",
    val status: String = "",
    val city: String = "",
    val province: String = "",
    val category: String = "",
    val service: String = "",
    val source: String = "",
    val capitals: Boolean = false,
    val from: String = "",
    val until: String = "",
    val attention: String = "all",
    val employee: String = ""
)
