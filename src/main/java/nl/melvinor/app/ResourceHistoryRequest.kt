/*
 * Fetches the planning resource history as one JSON object through the shared API client.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal fun resourceHistoryRequest(token: String): JSONObject =
    ApiClient.request(
        path = "/api/v1/planning/resource-history",
        token = token,
    )
