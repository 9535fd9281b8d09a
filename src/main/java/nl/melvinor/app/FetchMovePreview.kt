package nl.melvinor.app

import androidx.compose.runtime.MutableState


import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

/** Voorbeschouwing: wat-als-call met de nieuwe tijden. */
suspend fun fetchMovePreview(token: String, appointment: JSONObject, window: Pair<String, String>, reason: MutableState<String>): JSONObject? =
    ApiClient.customerMovePreview(token, appointment.getString("id"), window.first, window.second, appointment.getInt("version"), reason.value.trim())
