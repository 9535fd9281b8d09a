package nl.melvinor.app

/** One entry of the home menu: its id picks the screen, its label is shown. */
data class AppDestination(val id: String, val label: String)
