/*
 * Fetches the current user and the settings at the given path in sequence, returning both
 * together.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal fun loadSettingsPair(token: String, path: String): Pair<JSONObject, JSONObject> {
    val me = ApiClient.me(token)
    val settings = ApiClient.request(path, token = token)
    return me to settings
}
