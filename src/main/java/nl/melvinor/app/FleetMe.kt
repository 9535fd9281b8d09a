/*
 * Delegates to ApiClient.me, returning its JSON response for the token.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

internal suspend fun fleetMapMe(token: String): JSONObject = ApiClient.me(token)
