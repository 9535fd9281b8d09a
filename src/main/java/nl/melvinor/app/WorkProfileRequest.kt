/*
 * Requests any given path, then the `me` response, pairing them in that order.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal fun workProfileRequest(path: String, token: String): Pair<JSONObject, JSONObject> =
    ApiClient.request(path = path, token = token) to ApiClient.me(token)
