package nl.melvinor.app

import java.time.LocalDate

import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

/** Alternatieve tijden voor de te schuiven afspraak. */
suspend fun fetchAlternatives(token: String, appointment: JSONObject, start: LocalDate, end: LocalDate): JSONObject? =
    ApiClient.planningRecommendations(token, appointment.getString("project_id"), start.toString(), end.toString(), appointment.getString("id"))
