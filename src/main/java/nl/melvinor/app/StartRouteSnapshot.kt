/*
 * Tells the server to start the route, then fetches the snapshot for today's ISO date.
 */
package nl.melvinor.app

import java.time.LocalDate
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal fun startRouteSnapshot(token: String, routeId: String): JSONObject {
    ApiClient.startRoute(token, routeId)
    return ApiClient.snapshot(token, LocalDate.now().toString())
}
