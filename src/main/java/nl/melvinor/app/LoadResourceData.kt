/*
 * Fetches the caller's permission names and vehicle list on the IO dispatcher. Outside the vehicle
 * page it also fetches inventory locations and stock balances. All of it is returned as one
 * triple, with locations and stock paired.
 */
package nl.melvinor.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

suspend fun loadResourceData(
    token: String,
    vehiclePage: Boolean
): Triple<Set<String>, List<JSONObject>, Pair<List<JSONObject>, List<JSONObject>>> = withContext(Dispatchers.IO) {
    val me = ApiClient.me(token)
    val perms = me.optJSONArray("permissions")
    // A missing permissions array gives an empty range, so the non-null assertion is never
    // reached; duplicate names collapse in the set.
    val permissionNames = (0 until (perms?.length() ?: 0)).map { index -> perms!!.optString(index) }.toSet()
    val vehiclePayload = ApiClient.request("/api/v1/vehicles", token = token)
    val vehicles = vehiclePayload.optJSONArray("items").records()
    // On the vehicle page both inventory requests are skipped and the pair holds two empty lists.
    val locations = if (vehiclePage) emptyList() else ApiClient.request("/api/v1/inventory/locations", token = token).optJSONArray("items").records()
    val stock = if (vehiclePage) emptyList() else ApiClient.request("/api/v1/inventory/balances", token = token).optJSONArray("balances").records()
    Triple(permissionNames, vehicles, locations to stock)
}
