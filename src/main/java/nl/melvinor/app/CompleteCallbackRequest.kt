/*
 * Marks the callback task with the given id as complete through an authenticated POST.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

internal fun completeCallbackRequest(id: String, token: String): JSONObject =
    ApiClient.request("/api/v1/planning/callback-tasks/$id/complete", "POST", JSONObject(), token)
