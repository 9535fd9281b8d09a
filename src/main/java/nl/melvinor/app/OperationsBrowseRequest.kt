/*
 * Passes the path and token to ApiClient.request and returns its possibly null JSON.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

// ---------- Operations ----------

suspend fun operationsBrowseRequest(path: String, token: String): JSONObject? {
    return ApiClient.request(path, token = token)
}
