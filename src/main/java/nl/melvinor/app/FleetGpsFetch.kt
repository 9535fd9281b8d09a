/*
 * Requests a GPS refresh via ApiClient; a null employeeId throws NullPointerException.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

suspend fun fetchGpsRefresh(
    token: String,
    employeeId: String?,
): JSONObject {
    return ApiClient.requestGpsRefresh(token, employeeId!!)
}
