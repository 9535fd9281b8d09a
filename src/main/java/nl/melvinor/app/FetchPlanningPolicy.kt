/*
 * Hands the token to ApiClient.planningPolicy and returns its JSON; refreshPlanning calls it on
 * Dispatchers.IO.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

suspend fun fetchPlanningPolicy(token: String): JSONObject = ApiClient.planningPolicy(token)
