/*
 * Suspends while ApiClient.projectDetail fetches the project detail JSON for this token and id.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

suspend fun loadProjectDetail(token: String, id: String): JSONObject = ApiClient.projectDetail(token, id)
