/*
 * Sends a route completion by passing token, route id and key to the API client.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

suspend fun completeRouteRequest(token: String, routeId: String, key: String): JSONObject = ApiClient.completeRoute(token, routeId, key)
