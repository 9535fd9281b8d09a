/*
 * Requests /api/v1/planning/fleet with the given token and returns the JSON.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

suspend fun fleetPlanningFleet(token: String): JSONObject = ApiClient.request("/api/v1/planning/fleet", token = token)
