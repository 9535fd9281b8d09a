package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

/**
 * Exceptions from ApiClient.planningPolicy reach the caller unchanged.
 */
fun fetchPlanningPolicy(token: String): JSONObject =
    ApiClient.planningPolicy(token)
