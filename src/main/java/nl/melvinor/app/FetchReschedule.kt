package nl.melvinor.app

import androidx.compose.runtime.MutableState


import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

/** Verschuift de klantafspraak naar de nieuwe tijden, met reden en de gekozen leden. */
suspend fun fetchReschedule(
    token: String, appointment: JSONObject, window: Pair<String, String>, reason: MutableState<String>,
    members: MutableState<Set<String>>
): JSONObject =
    ApiClient.rescheduleAppointment(
        token, appointment.getString("id"), window.first, window.second, appointment.getInt("version"), reason.value.trim(),
        members.value.toList()
    )
