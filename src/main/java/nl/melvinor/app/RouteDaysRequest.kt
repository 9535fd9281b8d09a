/*
 * Fetches the route days for one id from the console API with the caller's token.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

internal suspend fun routeDaysRequest(id: String, token: String): JSONObject =
    ApiClient.request("/api/v1/console/route-days/$id", token = token)
