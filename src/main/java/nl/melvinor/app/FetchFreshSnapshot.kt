/*
 * Requests the API snapshot for today's local date in ISO form, using the given token.
 */
package nl.melvinor.app

import java.time.LocalDate
import nl.melvinor.app.data.network.ApiClient

suspend fun fetchFreshSnapshot(token: String) = ApiClient.snapshot(token, LocalDate.now().toString())
