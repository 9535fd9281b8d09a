/*
 * Returns the JSON object that ApiClient.me gives for the given token.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

suspend fun loadMe(token: String): JSONObject = ApiClient.me(token)
