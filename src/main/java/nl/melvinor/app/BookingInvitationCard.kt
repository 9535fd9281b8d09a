/*
 * Renders a card that lets a user holding the "planning.manage" permission create and revoke
 * personal booking links for one project. A LaunchedEffect keyed on token, projectId and a reload
 * counter first checks permissions, then loads the project's existing invitations and selectable
 * services; until that check passes the composable draws nothing. Form values live in Compose
 * state that resets when projectId changes. Creating runs through a confirmation dialog that
 * validates and converts the input, posts it, shows the returned link for copying and bumps
 * reload. Revoking runs through a second dialog keyed by invitation id, and the shared creating
 * flag disables inputs while either request runs.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.LaunchedEffect
import org.json.JSONObject

@Composable
fun BookingInvitationCard(token: String, projectId: String) {
    // State keyed on projectId is recreated when the card is shown for another project, so form
    // input, the loaded lists, the created link and the notice never carry over between projects.
    var allowed by remember(projectId) { mutableStateOf(false) }
    var expanded by remember(projectId) { mutableStateOf(false) }
    var services by remember(projectId) { mutableStateOf(emptyList<JSONObject>()) }
    var invitations by remember(projectId) { mutableStateOf(emptyList<JSONObject>()) }
    // Holds a service code, not a label; it stays blank until a menu item is picked, which keeps
    // the create button disabled.
    var service by remember(projectId) { mutableStateOf("") }
    var serviceMenuOpen by remember { mutableStateOf(false) }
    var houseNumber by remember(projectId) { mutableStateOf("") }
    var houseNumberAddition by remember(projectId) { mutableStateOf("") }
    // Kept as text for the field and converted with toInt only at submit; non-numeric input then
    // fails inside the try and shows the failure notice.
    var duration by remember(projectId) { mutableStateOf("60") }
    var amount by remember(projectId) { mutableStateOf("") }
    var scope by remember(projectId) { mutableStateOf("") }
    // Remembered without a key, so the date is taken once and reused as the base for the default
    // window even when projectId changes.
    val initialDate = remember {
        LocalDate.now(ZoneId.of("Europe/Amsterdam"))
    }
    // LocalDate.toString gives ISO yyyy-MM-dd; if today in Amsterdam is the 10th, earliest
    // defaults to the 11th and latest to the 24th.
    var earliest by remember(projectId) { mutableStateOf(initialDate.plusDays(1).toString()) }
    var latest by remember(projectId) { mutableStateOf(initialDate.plusDays(14).toString()) }
    var priceAgreed by remember(projectId) { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    var createdLink by remember(projectId) { mutableStateOf<String?>(null) }
    var notice by remember(projectId) { mutableStateOf<String?>(null) }
    // Incrementing this counter changes a LaunchedEffect key, which cancels any running load and
    // starts it again; create, revoke and the refresh button all use it.
    var reload by remember { mutableIntStateOf(0) }
    var confirming by remember { mutableStateOf(false) }
    var revoking by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Used both to list invitations and to create one; revocation posts to a path that is not
    // under the project.
    val basePath = "/api/v1/planning/projects/$projectId/booking-invitations"

    // Runs on first composition and again whenever token, projectId or reload changes, cancelling
    // the previous run.
    LaunchedEffect(token, projectId, reload) {
        try {
            val authorization = withContext(Dispatchers.IO) { requestMe(token) }
            val permissions = authorization.optJSONArray("permissions")
            // True only when some element of the permissions array equals "planning.manage"; a
            // missing array yields an empty range and so false.
            allowed = (0 until (permissions?.length() ?: 0)).any {
                permissions?.optString(it) == "planning.manage"
            }
            if (!allowed) return@LaunchedEffect

            val response = withContext(Dispatchers.IO) { requestData(basePath, token) }
            val invitationArray = response.optJSONArray("items")
            // mapNotNull drops entries that are not JSON objects, so the list may be shorter than
            // the array.
            invitations = (0 until (invitationArray?.length() ?: 0)).mapNotNull { index ->
                invitationArray?.optJSONObject(index)
            }
            val serviceArray = response.optJSONArray("services")
            services = (0 until (serviceArray?.length() ?: 0)).mapNotNull { index ->
                serviceArray?.optJSONObject(index)
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            notice = "Uitnodigingen konden niet worden geladen."
        }
    }
    // Nothing is emitted unless the permission check has set allowed, so the dialogs and card
    // below are drawn only for permitted users.
    if (!allowed) return

    if (confirming) {
        // Dismissing by tapping outside is ignored while a request is in flight, so the dialog
        // cannot close mid-request.
        AlertDialog(
            onDismissRequest = { if (!creating) confirming = false },
            title = { Text("Persoonlijke boekingslink maken") },
            text = {
                Text(
                    "Controleer dat de klant, het geverifieerde werkadres, de afgesproken prijs en de boekingsperiode loodrecht deze klus betreffen. De link verdwijnt na 7 dagen, bij succesvol boeken, bij intrekken of bij een andere planning. Er wordt geen e-mail verzonden."
                )
            },
            confirmButton = {
                Button(
                    enabled = !creating,
                    onClick = {
                        coroutineScope.launch {
                            creating = true
                            try {
                                // Converts the typed price to cents, accepting a comma as decimal
                                // separator: "12,50" becomes 1250. intValueExact throws when a
                                // fraction of a cent remains ("12,505") or the value overflows
                                // Int, and BigDecimal throws on empty or non-numeric text; all
                                // land in the generic failure notice.
                                val agreedCents = BigDecimal(amount.replace(",", "."))
                                    .movePointRight(2)
                                    .intValueExact()
                                // The parsed dates are discarded; these calls only make a
                                // malformed date throw before anything is sent.
                                LocalDate.parse(earliest)
                                LocalDate.parse(latest)
                                val request = JSONObject()
                                    .put("service_code", service)
                                    .put("house_number", houseNumber)
                                    .put("house_number_addition", houseNumberAddition)
                                    .put("duration_minutes", duration.toInt())
                                    .put("agreed_amount_cents", agreedCents)
                                    .put("scope_description", scope)
                                    .put("price_agreed", priceAgreed)
                                    .put("earliest_date", earliest)
                                    .put("latest_date", latest)
                                // The network call runs on the IO dispatcher; the state writes
                                // after it happen back in the composition's coroutine scope.
                                val created = withContext(Dispatchers.IO) {
                                    postBookingLink(basePath, request, token)
                                }
                                // getString throws when "url" is absent, which is treated as a
                                // failure, while the other response fields use optString and
                                // simply show empty text when missing.
                                createdLink = created.getString("url")
                                notice = "Link gemaakt voor ${created.optString("customer_email")}. Werkadres: ${created.optString("verified_address")}. Geldig tot ${created.optString("expires_at")}. Er is geen e-mail verzonden."
                                // Reloads the list so the new invitation appears with its status.
                                reload++
                            } catch (failure: CancellationException) {
                                throw failure
                            } catch (_: Exception) {
                                notice = "De link kon niet worden bevestigd. Controleer prijs, periode, klant-e-mail en het geverifieerde projectadres. Een bestaande afspraak of actieve uitnodiging blokkeert een nieuwe link. Vernieuw eerst voordat je opnieuw probeert."
                            } finally {
                                creating = false
                                confirming = false
                            }
                        }
                    }
                ) { Text("Ja, maken") }
            },
            dismissButton = {
                Button(
                    enabled = !creating,
                    onClick = { confirming = false }
                ) { Text("Annuleren") }
            }
        )
    }
    // The dialog exists only while an invitation id is pending revocation; clearing revoking
    // removes it.
    revoking?.let { revocationId ->
        AlertDialog(
            onDismissRequest = { if (!creating) revoking = null },
            title = { Text("Boekingslink intrekken") },
            text = { Text("De persoonlijke link wordt direct ongeldig. Dit annuleert geen eerder verzonden afspraak. Er wordt geen e-mail verzonden.") },
            confirmButton = {
                TextButton(
                    enabled = !creating,
                    onClick = {
                        creating = true
                        coroutineScope.launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    // Revocation sends an empty JSON body; only the id in the path
                                    // selects the invitation.
                                    postBookingLink("/api/v1/planning/booking-invitations/$revocationId/revoke", JSONObject(), token)
                                }
                                // Any successful revoke hides the copy button, whichever
                                // invitation was revoked.
                                createdLink = null
                                notice = "Link is ingetrokken"
                                reload++
                            } catch (failure: CancellationException) {
                                throw failure
                            } catch (_: Exception) {
                                notice = "Intrekken is niet gelukt"
                            } finally {
                                creating = false
                                revoking = null
                            }
                        }
                    }
                ) { Text("Intrekken") }
            },
            dismissButton = { TextButton(enabled = !creating, onClick = { revoking = null }) { Text("Terug") } }
        )
    }

    OutlinedCard(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "Persoonlijke boekingslink",
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                "Voor een beoordeelde klus met afgesproken prijs. De klant en het werkadres komen uit dit project. Ook deze link werkt alleen als online boeken aan staat."
            )
            // Only hides or shows the form; the entered values stay in state while collapsed.
            TextButton(enabled = !creating, onClick = { expanded = !expanded }) {
                Text(if (expanded) "Sluiten" else "Open boekingsuitnodiging")
            }
            if (expanded) {
                Box {
                    OutlinedButton(
                        enabled = !creating,
                        onClick = { serviceMenuOpen = true }
                    ) {
                        // Shows the picked service by matching its code against the loaded list,
                        // for example label "X" with duration_minutes 90 reads "X (90 min)"; with
                        // no match the placeholder text is shown.
                        Text(
                            services.firstOrNull { it.optString("code") == service }
                                ?.let { "${it.optString("label")} (${it.optInt("duration_minutes")} min)" }
                                ?: "Kies voor deze klant uitgevoerde klus"
                        )
                    }
                    // Choosing an item stores only its code; the duration field is not changed by
                    // the choice.
                    DropdownMenu(serviceMenuOpen, { serviceMenuOpen = false }) {
                        services.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(
                                    option.optString("label") + " (" +
                                        option.optInt("duration_minutes") + " min)"
                                ) },
                                onClick = {
                                    service = option.optString("code")
                                    serviceMenuOpen = false
                                }
                            )
                        }
                    }
                }
                OutlinedTextField(houseNumber, { houseNumber = it }, label = { Text("Verified project house number") }, enabled = !creating, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(houseNumberAddition, { houseNumberAddition = it }, label = { Text("Verified project addition") }, enabled = !creating, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(duration, { duration = it }, label = { Text("Agreed duration minutes") }, enabled = !creating, modifier = Modifier.fillMaxWidth())
                // Editing the price or the scope unticks the agreement checkbox, so the customer's
                // agreement must be confirmed again before the create button re-enables.
                OutlinedTextField(amount, { amount = it; priceAgreed = false }, label = { Text("Afgesproken eindprijs incl. btw") }, enabled = !creating, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(scope, { scope = it; priceAgreed = false }, label = { Text("Klus en bijzonderheden") }, enabled = !creating, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(earliest, { earliest = it }, label = { Text("Invitation earliest date") }, enabled = !creating, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(latest, { latest = it }, label = { Text("Invitation latest date") }, enabled = !creating, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(priceAgreed, { priceAgreed = it }, enabled = !creating)
                    Text("Werk, prijs, duur en adres zijn met de klant afgestemd.")
                }
                // Opens the confirmation dialog only; the request itself is sent from the dialog.
                // Requires the agreement ticked, a service chosen and a scope of at least ten
                // characters.
                Button(
                    enabled = !creating && priceAgreed && service.isNotBlank() && scope.length >= 10,
                    onClick = { confirming = true }
                ) { Text("Maak link voor e-mail") }
            }

            // One line shows the latest outcome; each new load, create, revoke or copy result
            // replaces the previous message.
            notice?.let { Text(it) }
            // Shown only after a successful create and until a revoke clears it or projectId
            // changes.
            createdLink?.let { link ->
                Button(
                    onClick = {
                        clipboard.setText(AnnotatedString(link))
                        notice = "Persoonlijke link gekopieerd. Plak deze uitsluitend in de mail aan deze klant."
                    }
                ) { Text("Kopieer beoordeelde link") }
            }
            // Forces the load effect to run again by bumping the reload key.
            OutlinedButton(enabled = !creating, onClick = { reload++ }) { Text("Vernieuw uitnodigingen") }
            invitations.forEach { invitation ->
                val id = invitation.optString("id")
                // A non-null revoked_at overrides the server status; isNull is also true when the
                // key is missing, so such entries fall through to statusLabel.
                val status = if (!invitation.isNull("revoked_at")) "Ingetrokken"
                    else statusLabel(invitation.optString("status"))
                Text("Uitnodiging · ${invitation.optString("expires_at")} · $status")
                // Only open, unrevoked invitations get a revoke action; the click just records the
                // id, which opens the revoke dialog above.
                if (invitation.isNull("revoked_at") && invitation.optString("status") == "open") {
                    TextButton(enabled = !creating, onClick = { revoking = id }) { Text("Einde toegang") }
                }
            }
        }
    }
}
