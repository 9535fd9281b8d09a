package nl.melvinor.app

import androidx.compose.runtime.MutableState

import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

/** Stuurt een wijziging terug; `kind` bepaalt het agenda-pad (meld of taak). */
internal suspend fun saveInternalRequest(id: String, body: JSONObject, token: String, kind: MutableState<String>): JSONObject =
    ApiClient.request("/api/v1/agenda/${kind.value}/$id", "PUT", body, token)
