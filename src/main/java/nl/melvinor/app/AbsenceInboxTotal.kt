/*
 * Asks the absence inbox endpoint for a single item and returns the reported total, or 0 when the
 * response has no usable total.
 */
package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient

suspend fun absenceInboxTotal(token: String): Int = ApiClient.request(
    path = "/api/v1/absence/inbox?limit=1",
    token = token
).optInt("total")
