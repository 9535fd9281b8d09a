/*
 * Fetches the snapshot for today's local date, sent as ISO yyyy-MM-dd text.
 */
package nl.melvinor.app

import java.time.LocalDate
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

private suspend fun homeSnapshot(token: String): JSONObject = ApiClient.snapshot(token, LocalDate.now().toString())
