/*
 * Hands the token to ApiClient.users and returns its JSON; refreshUsers calls it on
 * Dispatchers.IO.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

suspend fun fetchUsers(token: String): JSONObject = ApiClient.users(token)
