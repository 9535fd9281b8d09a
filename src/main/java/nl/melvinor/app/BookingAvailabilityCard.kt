/*
 * Shows a card with the online-booking status and lets users with manage rights switch it on or
 * off after a confirmation dialog. A LaunchedEffect loads the status and a version number from the
 * planning endpoint. A save sends the new value with the last loaded version via PUT and keeps the
 * status and version that come back. A null status means not loaded yet or loading failed; it
 * hides the toggle and shows a retry button.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

@Composable
internal fun BookingAvailabilityCard(token: String, canManage: Boolean, parentSaving: Boolean) {
  // Null means unknown. It is set before each load and stays null after a failed load.
  var online by remember { mutableStateOf<Boolean?>(null) }
  // Sent with every save and replaced by the version in the response, so the next save carries the
  // newest known value.
  var version by remember { mutableIntStateOf(0) }
  // Only the retry button increments this; each change restarts the load effect.
  var refresh by remember { mutableIntStateOf(0) }
  var saving by remember { mutableStateOf(false) }
  var confirmOpen by remember { mutableStateOf(false) }
  var message by remember { mutableStateOf<String?>(null) }
  val scope = rememberCoroutineScope()
  val uriHandler = LocalUriHandler.current
  val path = "/api/v1/planning/booking-availability"

  // Reruns when the token or the refresh counter changes. Clearing the status first hides the
  // toggle until the new result arrives.
  LaunchedEffect(token, refresh) {
    online = null
    try {
      val json = withContext(Dispatchers.IO) { fetchBookingAvailability(path, token) }
      // A missing key throws here, so the catch below shows the error message instead of storing
      // only part of the state.
      check(json.has("online") && json.has("version"))
      online = json.getBoolean("online")
      version = json.getInt("version")
      message = null
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      message = "De agendastatus kon niet worden geladen. Probeer opnieuw."
    }
  }

  // The saving guard drops a second call while a save is running. The status message is replaced
  // immediately so the user sees progress.
  fun confirm(value: Boolean) {
    if (saving) return
    saving = true
    message = "Agendastatus wordt opgeslagen..."
    scope.launch {
      // Any failure in the request or in parsing the response becomes a failed Result and goes to
      // the error branch below.
      val result = withContext(Dispatchers.IO) { runCatching {
        val response = JSONObject(apiPut(path, token, JSONObject()
          .put("enabled", value)
          .put("version", version)))
        Pair(response.getBoolean("online"), response.getInt("version"))
      } }
      result.fold({ (enabled, newVersion) ->
        online = enabled
        version = newVersion
        message = "Agendastatus opgeslagen."
      }, {
        message = "Agendastatus is niet opgeslagen. Mogelijk wijzigde een andere gebruiker de status."
      })
      // Reset after both branches, so the buttons are enabled again whether the save worked or
      // failed.
      saving = false
    }
  }

  // Confirming sends the opposite of the shown status: true sends false, while false sends true.
  if (confirmOpen) {
    AlertDialog(
      onDismissRequest = { if (!saving) confirmOpen = false },
      confirmButton = { Button(enabled = !saving, onClick = { confirmOpen = false; confirm(online != true) }) { Text(if (online == true) "Zet boeken uit" else "Zet boeken aan") } },
      dismissButton = { Button(enabled = !saving, onClick = { confirmOpen = false }) { Text("Annuleren") } },
      title = { Text(if (online == true) "Boeken uitzetten?" else "Boeken aanzetten?") },
      text = { Text(if (online == true) "Klanten kunnen geen nieuwe tijdvakken zoeken of reserveren. Ze krijgen een melding en een knop naar het aanvraagformulier. Bestaande afspraken blijven staan. Een eerder gereserveerd tijdvak kan nog via de mail worden bevestigd." else "Klanten kunnen via de website passende tijdvakken zoeken. De agenda biedt alleen tijden aan wanneer adres, medewerkers en route beschikbaar zijn. Bestaande afspraken blijven staan.") }
    )
  }

  OutlinedCard(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text("Online boeken", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
      Text(when (online) {
        true -> "Aan · klanten kunnen beschikbare tijden zoeken"
        false -> "Uit · klanten gebruiken het aanvraagformulier"
        null -> "Status nog niet beschikbaar"
      })
      Text("Deze knop wordt afzonderlijk opgeslagen. Aan betekent dat boeken is toegestaan; er worden alleen passende, beschikbare tijdvakken aangeboden.")
      // Shown only to managers once the status is known. It is also disabled while the parent is
      // saving.
      if (canManage && online != null) {
        Button(enabled = !saving && !parentSaving, onClick = { confirmOpen = true }) {
          Text(if (online == true) "Boeken uitzetten" else "Boeken aanzetten")
        }
      }
      message?.let { Text(it) }
      // Retry appears only while the status is unknown and bumps the refresh counter to start a
      // new load.
      if (online == null) OutlinedButton(enabled = !saving, onClick = { refresh += 1 }) { Text("Opnieuw controleren") }
      OutlinedButton(onClick = { uriHandler.openUri("https://agenda.example/afspraak-plannen") }) { Text("Open publieke boekingsagenda") }
    }
  }
}

/**
 * Called on the IO dispatcher from the load effect.
 */
private fun fetchBookingAvailability(path: String, token: String): JSONObject = ApiClient.request(path, token = token)

/** Returns the saved status as JSON text. */
private fun apiPut(path: String, token: String, body: JSONObject): String = ApiClient.request(path, "PUT", body, token).toString()
