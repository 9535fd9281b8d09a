package nl.melvinor.app

import nl.melvinor.app.data.local.OfflineStore

// Ruimt achtergelaten media op en geeft het aantal verwijderde items terug.
internal class CleanupAbandonedMedia(private val db: OfflineStore) {

    suspend operator fun invoke(): Int {
        // The count comes straight from the store.
        return db.cleanupAbandonedMedia()
    }
}
