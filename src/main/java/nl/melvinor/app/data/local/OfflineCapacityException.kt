/*
 * Signals storage and media failures, carrying a user-facing message.
 */
package nl.melvinor.app.data.local

internal class OfflineCapacityException(message: String) : IllegalStateException(message)
