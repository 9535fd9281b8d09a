/*
 * Sends a manual price in cents for one completion line, reading the reason from priceReason when
 * called.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal suspend fun setLinePriceRequest(token: String, lineId: String, cents: Int, priceReason: MutableState<String>): JSONObject = ApiClient.setCompletionLinePrice(token, lineId, cents, priceReason.value)
