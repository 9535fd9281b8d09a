/*
 * Fetches the route module list from the console API with the caller's token.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

internal suspend fun routeModulesRequest(token: String): JSONObject =
    ApiClient.request("/api/v1/console/module/routes", token = token)
