/*
 * Stores a fresh route payload as text under today's ISO date, with its sync_cursor, or 0 when
 * absent.
 */
package nl.melvinor.app

import java.time.LocalDate
import nl.melvinor.app.data.local.OfflineStore
import org.json.JSONObject

suspend fun OfflineStore.cacheFreshRoute(fresh: JSONObject) =
    fresh.toString().let {
        cacheRoute(LocalDate.now().toString(), it, fresh.optLong("sync_cursor"))
    }
