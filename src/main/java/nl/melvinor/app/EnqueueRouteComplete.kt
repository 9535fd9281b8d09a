/*
 * Queues a route_complete payload holding route_day_id and idempotency_key in the offline store,
 * returning what enqueue gives back.
 */
package nl.melvinor.app

import nl.melvinor.app.data.local.OfflineStore
import org.json.JSONObject

suspend fun enqueueRouteComplete(db: OfflineStore, routeId: String, key: String): String = db.enqueue("route_complete", JSONObject().put("route_day_id", routeId).put("idempotency_key", key))
