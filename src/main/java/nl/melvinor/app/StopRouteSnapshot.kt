/*
 * Tells the server to stop the route, then fetches the snapshot for today's ISO date.
 */
package nl.melvinor.app

import java.time.LocalDate
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal fun stopRouteSnapshot(token: String, routeId: String): JSONObject {
    ApiClient.stopRoute(token, routeId)
    return ApiClient.snapshot(token, LocalDate.now().toString())
}
