/*
 * Snapshot of offline queue and media usage, turned into whole percentages that drive two pressure
 * thresholds.
 */
package nl.melvinor.app.data.local

data class OfflineStorageStats(
    val queueItems: Int,
    val queueLimit: Int,
    val mediaBytes: Long,
    val mediaLimitBytes: Long,
    val recoveryBackups: Int,
) {
    /**
     * Truncating division on a Long product: 79.9% reads as 79, and a zero limit yields 0.
     */
    val queuePercent: Int
        get() = if (queueLimit <= 0) 0 else ((queueItems * 100L) / queueLimit).toInt()

    val mediaPercent: Int
        get() = if (mediaLimitBytes <= 0) 0 else ((mediaBytes * 100L) / mediaLimitBytes).toInt()

    val pressureHigh: Boolean
        get() = queuePercent >= 80 || mediaPercent >= 80

    val pressureCritical: Boolean
        get() = queuePercent >= 95 || mediaPercent >= 95
}
