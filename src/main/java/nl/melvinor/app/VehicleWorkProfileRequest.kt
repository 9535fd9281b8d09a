/*
 * Loads a vehicle's work profile, then the `me` response for the same token, paired in that order.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal fun vehicleWorkProfileRequest(vehicleId: String, token: String): Pair<JSONObject, JSONObject> =
    ApiClient.request(path = "/api/v1/resources/vehicle/$vehicleId/work-profile", token = token) to
        ApiClient.me(token)
