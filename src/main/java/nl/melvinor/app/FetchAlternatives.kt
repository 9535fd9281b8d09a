package nl.melvinor.app

import java.time.LocalDate

import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

/** Alternatieve tijden voor de te schuiven afspraak. */
suspend fun fetchAlternatives(token: String, e: JSONObject, base: LocalDate, end: LocalDate): JSONObject? =
    ApiClient.planningRecommendations(token, e.getString("project_id"), base.toString(), end.toString(), e.getString("id"))
