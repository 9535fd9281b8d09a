/*
 * Runs a Compose admin screen for user accounts, with three modes: a filtered list when nothing is
 * selected and no user is being created, a create form, and a detail view for one user id. A
 * single LaunchedEffect fetches the overview and, for a selected user, the detail JSON on the IO
 * dispatcher. Every change is first staged as an AccountSubmit in `pending` and shown in a
 * confirmation dialog. Only the dialog's confirm button sends it, through mutateAdmin. Success
 * increments `reloadKey`, which reruns the load. The `busy` flag blocks input and navigation while
 * a request runs.
 */
package nl.melvinor.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Turns a possibly null JSON array into its object entries. A null array gives an empty list, and
 * entries that are not objects are dropped by mapNotNull, so callers can iterate without null
 * checks.
 */
private fun JSONArray?.accountRows(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Unlike accountRows, keeps one entry per index, because optString converts each value to a string
 * instead of skipping it. A null array gives an empty list.
 */
private fun JSONArray?.accountStrings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

@Composable
fun UserManagementScreen(token: String) {
    // Scope tied to the composition. The confirm button launches its mutation here, so leaving the
    // screen cancels an in-flight request.
    val scope = rememberCoroutineScope()
    // Response of the account list endpoint. It supplies the user items, the available roles and
    // the unlinked employees used by all three modes.
    var overview by remember { mutableStateOf<JSONObject?>(null) }
    // Detail of the selected user. The load effect clears it at the start of each load, so the
    // detail section is hidden while a reload runs.
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    // Id of the user shown in detail view, or empty for the list or create mode. It is a key of
    // the load effect, so changing it fetches that user's detail.
    var selected by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    // Counter whose only job is to rerun the load effect when increments change it, even if
    // `selected` is unchanged.
    var reloadKey by remember { mutableIntStateOf(0) }
    // True while a confirmed mutation is in flight. Nearly every control, the back handler and the
    // dialog dismissal check it, so the screen state cannot change under a running request.
    var busy by remember { mutableStateOf(false) }
    // Starts true so the list and forms stay hidden until the first overview arrives.
    var loading by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    var showBlocked by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newEmail by remember { mutableStateOf("") }
    // Shared by the create form and the password reset field. For that reason every exit path,
    // cancel and successful submit clears it.
    var password by remember { mutableStateOf("") }
    // "__new__" creates a new employee profile together with the account
    var createLinkChoice by remember { mutableStateOf("") }
    // Only sent when `createLinkChoice` is "__new__". The create button requires it to match 1 to
    // 40 letters, digits, underscores or hyphens.
    var createEmployeeCode by remember { mutableStateOf("") }
    // In create mode it holds exactly one role, because of the radio buttons. In detail mode it
    // can hold several, because of the checkboxes. In detail mode the load effect seeds it from
    // the user's current roles.
    var selectedRoles by remember { mutableStateOf(setOf<String>()) }
    var reason by remember { mutableStateOf("") }
    // Chooses the `work_effect` sent with block and remove actions, and also the extra warning
    // text proposeAction appends.
    var suspendLinkedEmployee by remember { mutableStateOf(false) }
    var linkEmployeeId by remember { mutableStateOf("") }
    // Proposed request waiting for confirmation. When it is non-null the AlertDialog is shown.
    // Nothing reaches the server until the dialog's confirm button is pressed.
    var pending by remember { mutableStateOf<AccountSubmit?>(null) }

    // Active only outside the plain list. One back press closes the dialog and leaves detail or
    // create mode at once. While busy, the press is consumed but ignored.
    BackHandler(selected.isNotEmpty() || creating || pending != null) {
        if (!busy) {
            pending = null
            selected = ""
            creating = false
            password = ""
        }
    }

    // Runs on first composition and whenever `selected` or `reloadKey` changes. Before fetching,
    // it resets the per-user inputs (password, reason, suspend choice, link choice) so values
    // typed for one user never carry over to another.
    LaunchedEffect(selected, reloadKey) {
        loading = true
        error = ""
        detail = null
        password = ""
        reason = ""
        suspendLinkedEmployee = false
        linkEmployeeId = ""
        try {
            // The overview is refetched on every run, including detail loads, because the detail
            // view uses its roles and unlinked employees.
            overview = withContext(Dispatchers.IO) { loadAccountOverview(token) }
            if (selected.isNotEmpty()) {
                detail = withContext(Dispatchers.IO) { loadAccountDetail(token, selected) }
                // Seeding from the loaded roles makes the role save button start disabled, since
                // the save button stays off while the set equals the loaded roles.
                selectedRoles = detail?.optJSONArray("roles").accountStrings().toSet()
            }
        } catch (cancel: CancellationException) {
            // Rethrown so a cancelled effect, for example after `selected` changes mid-load, ends
            // quietly instead of showing the load error.
            throw cancel
        } catch (_: Exception) {
            error = "Laden niet gelukt. Vernieuw en probeer opnieuw."
        } finally {
            // Cleared in finally, so the progress bar disappears on success and on failure alike.
            loading = false
        }
    }

    // Builds a staged request for the selected user's account endpoint. It returns without staging
    // anything when the detail has no `user` object. The loaded `updated_at` travels as
    // `expected_updated_at`. `new_password` is added only for "password", and `work_effect` only
    // for "block" and "remove".
    fun proposeAction(action: String, title: String, effect: String) {
        val user = detail?.optJSONObject("user") ?: return
        val payload = JSONObject()
            .put("action", action)
            .put("expected_updated_at", user.optString("updated_at"))
            .put("reason", reason.trim())
            .apply {
                if (action == "password") put("new_password", password)
                if (action == "block" || action == "remove") {
                    put("work_effect", if (suspendLinkedEmployee) "suspend_employee" else "access_only")
                }
            }
        // Example: a "block" with the suspend box ticked appends the planning warning to the
        // effect text. A "restore" or "password" appends nothing.
        val workEffect =
            if ((action == "block" || action == "remove") && suspendLinkedEmployee) {
                " Medewerker wordt daarnaast niet inzetbaar gezet; Planning krijgt reviewtaken en afspraken worden niet automatisch verplaatst."
            } else if (action == "block" || action == "remove") {
                " Alleen accounttoegang wordt gewijzigd; planning en inzetbaarheid blijven ongewijzigd."
            } else {
                ""
            }
        pending =
            AccountSubmit(
                "/api/v1/users/$selected/account",
                "POST",
                payload,
                title,
                "$effect$workEffect",
            )
    }

    // Both lists come from the overview. The create form and the detail view share them, so they
    // are empty until the first load succeeds.
    val roles = overview?.optJSONArray("roles_available").accountRows()
    val unlinkedEmployees = overview?.optJSONArray("unlinked_employees").accountRows()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Gebruikers en apparaten", style = MaterialTheme.typography.headlineSmall)
        if (message.isNotBlank()) Text(message)
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())

        // Leaves detail or create mode. Clearing `selected` reruns the load effect, so the list is
        // refetched.
        if (selected.isNotEmpty() || creating) {
            OutlinedButton(onClick = {
                selected = ""
                creating = false
                password = ""
            }, enabled = !busy) { Text("Terug") }
        }

        // The list appears only when loaded and in neither detail nor create mode.
        if (!loading && selected.isEmpty() && !creating) {
            // Resets the create form to defaults: link choice "__new__" and the single role
            // "technician". As a result the link requirement for technicians is met from the
            // start.
            Button(onClick = {
                creating = true
                newName = ""
                newEmail = ""
                password = ""
                createLinkChoice = "__new__"
                createEmployeeCode = ""
                selectedRoles = setOf("technician")
            }, enabled = !busy) { Text("Nieuwe gebruiker") }
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                label = { Text("Zoeken op naam of e-mailadres") },
                modifier = Modifier.fillMaxWidth(),
            )
            Row {
                Checkbox(showBlocked, { showBlocked = it })
                Text("Ook geblokkeerde / verwijderde gebruikers")
            }
            // A user is shown when active (or when blocked users are included) and the search text
            // occurs, ignoring case, in name and email joined by a space. An empty search matches
            // every user, because every string contains "".
            val visibleUsers =
                overview?.optJSONArray("items").accountRows().filter { user ->
                    (showBlocked || user.optString("status") == "active") && listOf(user.optString("display_name"), user.optString("email"))
                        .joinToString(" ")
                        .contains(search, ignoreCase = true)
                }
            if (visibleUsers.isEmpty())
                Text("Geen gebruikers met deze selectie.")

            visibleUsers.forEach { user ->
                Card(Modifier.fillMaxWidth().clickable(enabled = !busy) { selected = user.optString("id") }) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(user.optString("display_name"), style = MaterialTheme.typography.titleMedium)
                        Text(user.optString("email"))
                        Text(if (user.optString("status") == "active") "Actief" else "Toegang ingetrokken")
                        Text(
                            "${user.optInt("active_device_count")} actieve apparaten · " +
                                "${user.optInt("wipe_pending_count")} wisopdrachten wachten",
                        )
                        Text("Gebruiker beheren ›")
                    }
                }
            }
        }

        if (creating && !loading) {
            OutlinedTextField(
                newName,
                { newName = it },
                label = { Text("Naam") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
            OutlinedTextField(
                newEmail,
                { newEmail = it },
                label = { Text("E-mailadres") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
            OutlinedTextField(
                password,
                { password = it },
                label = { Text("Tijdelijk wachtwoord, 12-200 tekens") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
            )
            Text("Kies de rol. Extra rollen kun je na aanmaken instellen.")
            roles.forEach { role ->
                Row {
                    // Picking a role replaces the whole set with that one code. This keeps the
                    // create button's `selectedRoles.size == 1` check true and makes `first()`
                    // below well defined.
                    RadioButton(
                        selectedRoles.contains(role.optString("code")),
                        { selectedRoles = setOf(role.optString("code")) },
                        enabled = !busy,
                    )
                    Text(role.optString("name"))
                }
            }
            Text(
                "Koppeling met medewerker" +
                    if (selectedRoles.contains("technician")) " (verplicht voor boorder)" else " (optioneel)",
            )
            Row {
                RadioButton(
                    createLinkChoice == "__new__",
                    { createLinkChoice = "__new__" },
                    enabled = !busy,
                )
                Text("Nieuwe medewerker aanmaken")
            }
            if (createLinkChoice == "__new__") {
                OutlinedTextField(
                    createEmployeeCode,
                    { createEmployeeCode = it },
                    label = { Text("Medewerkercode") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                )
                Text("Account en personeelsprofiel worden samen opgeslagen. Stel daarna werktijden, werkzaamheden en voertuig in bij Beheer → Monteurs.")
            }
            // Picking an existing unlinked employee stores that employee's id in the same choice
            // variable as "__new__". The two options are therefore mutually exclusive.
            unlinkedEmployees.forEach { employee ->
                Row {
                    RadioButton(
                        createLinkChoice == employee.optString("id"),
                        { createLinkChoice = employee.optString("id") },
                        enabled = !busy,
                    )
                    Text(employee.optString("display_name"))
                }
            }
            // The link field depends on the choice: "__new__" sends `new_employee_code`, an
            // employee id sends `employee_id`, and a blank choice sends neither. The enabled check
            // requires a name, an '@' in the email and a password of 12 to 200 characters. A
            // technician must also have a link choice. Example: code "MT-07" passes the code
            // pattern, while "" or "a b" do not.
            Button(onClick = {
                val payload = JSONObject()
                    .put("display_name", newName.trim())
                    .put("email", newEmail.trim())
                    .put("temporary_password", password)
                    .put("role_code", selectedRoles.first())
                if (createLinkChoice == "__new__") payload.put("new_employee_code", createEmployeeCode)
                else if (createLinkChoice.isNotBlank()) payload.put("employee_id", createLinkChoice)
                pending =
                    AccountSubmit(
                        "/api/v1/users",
                        "POST",
                        payload,
                        "Gebruiker toevoegen",
                        "${newName.trim()} krijgt de gekozen rol. Er wordt geen e-mail verstuurd. Deel het wachtwoord via een afgesproken veilige weg; MFA blijft verplicht waar ingesteld.",
                    )
            }, enabled = !busy && newName.isNotBlank() && newEmail.contains('@') &&
                password.length in 12..200 && selectedRoles.size == 1 &&
                (!selectedRoles.contains("technician") || createLinkChoice.isNotBlank()) &&
                (createLinkChoice != "__new__" || Regex("[A-Za-z0-9_-]{1,40}").matches(createEmployeeCode))) {
                Text("Gebruiker toevoegen")
            }
        }

        // Copied into a local so the null check smart-casts. The delegated `detail` state cannot
        // be smart-cast.
        val current = detail
        if (!loading && current != null && !creating) {
            val user = current.getJSONObject("user")
            val active = user.optString("status") == "active"
            Text(user.optString("display_name"), style = MaterialTheme.typography.titleLarge)
            Text(user.optString("email"))
            Text(if (active) "Actief" else "Toegang ingetrokken")
            Text("Authenticator: ${if (user.optBoolean("mfa_enabled")) "ingesteld" else "nog niet ingesteld"}")
            Text("${current.optInt("open_assignments")} open toewijzingen.")
            val linkedEmployee = current.optJSONObject("employee")
            if (linkedEmployee != null)
                Text(
                    "Medewerker: ${linkedEmployee.optString("display_name")} · inzetbaarheid " +
                        if (linkedEmployee.optBoolean("work_suspended")) "geblokkeerd" else "actief",
                )
            else Text("Geen gekoppeld personeelsprofiel.")
            OutlinedTextField(
                reason,
                { reason = it },
                label = { Text("Reden (minimaal 3 tekens)") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
            // The box shows as ticked and locked when the employee is already suspended. Otherwise
            // it toggles `suspendLinkedEmployee` for a later block or remove.
            if (linkedEmployee != null && active) {
                Row {
                    Checkbox(
                        suspendLinkedEmployee || linkedEmployee.optBoolean("work_suspended"),
                        { suspendLinkedEmployee = it },
                        enabled = !busy && !linkedEmployee.optBoolean("work_suspended"),
                    )
                    Text("Medewerker ook niet inzetbaar maken")
                }
                Text(
                    "Zonder deze keuze wordt alleen accounttoegang geblokkeerd. Met deze keuze krijgt Planning reviewtaken; afspraken worden niet automatisch verplaatst.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Linking is offered only for an active account without an employee profile. The
            // button needs a chosen employee and a trimmed reason of at least 3 characters.
            if (linkedEmployee == null && active) {
                Text("Personeelsprofiel koppelen", style = MaterialTheme.typography.titleMedium)
                if (unlinkedEmployees.isEmpty())
                    Text("Geen actieve ongekoppelde medewerkers beschikbaar.")
                unlinkedEmployees.forEach { employee ->
                    Row {
                        RadioButton(
                            linkEmployeeId == employee.optString("id"),
                            { linkEmployeeId = employee.optString("id") },
                            enabled = !busy,
                        )
                        Text(
                            "${employee.optString("employee_code")} · ${employee.optString("display_name")}",
                        )
                    }
                }
                OutlinedButton(onClick = {
                    pending =
                        AccountSubmit(
                            "/api/v1/users/$selected/employee-link",
                            "POST",
                            JSONObject()
                                .put("employee_id", linkEmployeeId)
                                .put("expected_updated_at", user.optString("updated_at"))
                                .put("reason", reason.trim()),
                            "Medewerker koppelen",
                            "Bestaande sessies van dit account worden beëindigd omdat de datascope verandert. Planning en medewerkerinstellingen blijven behouden.",
                        )
                }, enabled = !busy && linkEmployeeId.isNotBlank() && reason.trim().length >= 3) {
                    Text("Medewerker koppelen")
                }
            }
            Text("Rollen en bijbehorende rechten", style = MaterialTheme.typography.titleMedium)
            // Unlike create mode, these checkboxes add or remove codes independently, and the
            // permission codes of each checked role are listed under it. Role changes are locked
            // for inactive accounts.
            roles.forEach { role ->
                val code = role.optString("code")
                Row {
                    Checkbox(
                        selectedRoles.contains(code),
                        {
                            selectedRoles =
                                if (it) selectedRoles + code else selectedRoles - code
                        },
                        enabled = !busy && active,
                    )
                    Text(role.optString("name"))
                }
                if (selectedRoles.contains(code))
                    Text(
                        role.optJSONArray("permission_codes").accountStrings().joinToString(", "),
                        style = MaterialTheme.typography.bodySmall,
                    )
            }
            // Sends the new roles sorted, plus the roles as loaded in `expected_role_codes`, so
            // the request states what it was based on. It is enabled only when the set is
            // non-empty and differs from the loaded roles. Example: loaded {technician}, and
            // ticking planner gives {planner, technician}, which differs, so the button is
            // enabled.
            Button(onClick = {
                pending =
                    AccountSubmit(
                        "/api/v1/users/$selected/roles",
                        "PATCH",
                        JSONObject()
                            .put("role_codes", JSONArray(selectedRoles.sorted()))
                            .put("expected_role_codes", current.getJSONArray("roles"))
                            .put("reason", reason.trim()),
                        "Rechten opslaan",
                        "Alle bestaande sessies van deze gebruiker worden beëindigd. De laatste eigenaar blijft beschermd.",
                    )
            }, enabled = !busy && active && reason.trim().length >= 3 && selectedRoles.isNotEmpty() && selectedRoles != current.optJSONArray("roles").accountStrings().toSet()) { Text("Rechten opslaan") }
            OutlinedTextField(
                password,
                { password = it },
                label = { Text("Nieuw tijdelijk wachtwoord, 12-200 tekens") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
            )
            // The reset is not gated on `active`. It needs a trimmed reason of at least 3
            // characters and a new password of 12 to 200 characters.
            Button(onClick = {
                proposeAction(
                    "password",
                    "Wachtwoord resetten",
                    "Bestaande sessies worden beëindigd. Authenticator en blokkering blijven behouden. Er wordt geen bericht verstuurd.",
                )
            }, enabled = !busy && reason.trim().length >= 3 && password.length in 12..200) { Text("Wachtwoord resetten") }
            // Hidden for the signed-in user's own account (`is_self`) and for accounts that are
            // already inactive.
            if (active && !current.optBoolean("is_self"))
                OutlinedButton(onClick = {
                    proposeAction(
                        "block",
                        "Gebruiker blokkeren",
                        "Online toegang en apparaatsessies worden ingetrokken. Lokale gegevens worden hiermee niet gewist. Controleer open afspraken.",
                    )
                }, enabled = !busy && reason.trim().length >= 3) { Text("Gebruiker blokkeren") }
            // Restore is shown only for inactive accounts, so block and restore never appear
            // together.
            if (!active)
                OutlinedButton(onClick = {
                    proposeAction(
                        "restore",
                        "Toegang herstellen",
                        "De gebruiker kan opnieuw inloggen. Apparaten en oude sessies blijven ingetrokken; een lopende wisopdracht wordt niet geannuleerd.",
                    )
                }, enabled = !busy && reason.trim().length >= 3) { Text("Toegang herstellen") }
            // Hidden for the signed-in user's own account, but shown whatever the status.
            if (!current.optBoolean("is_self"))
                OutlinedButton(onClick = {
                    proposeAction(
                        "remove",
                        "Verwijderen uit actieve gebruikers",
                        "Toegang wordt ingetrokken en wissen aangevraagd voor ondersteunde apparaten zodra ze verbinding maken. " +
                            "Historie en werkbonnen blijven bewaard. Controleer open afspraken.",
                    )
                }, enabled = !busy && reason.trim().length >= 3) { Text("Verwijderen uit actieve gebruikers") }

            Text("Apparaten", style = MaterialTheme.typography.titleMedium)
            Text("Wissen verwijdert alleen Boorlog-werkgegevens. Offline of afgesloten apparaten voeren dit pas uit bij verbinding en een draaiende app. Niet hetzelfde als de hele telefoon wissen.")
            val devices = current.optJSONArray("devices").accountRows()
            if (devices.isEmpty())
                Text("Geen geregistreerde apparaten. Er kan geen wisopdracht worden afgeleverd.")
            devices.forEach { device ->
                val pendingWipe = !device.isNull("wipe_requested_at")
                val acknowledged = !device.isNull("wipe_acknowledged_at")
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(device.optString("display_name"))
                        // Order matters: an acknowledged wipe wins over a pending one, so a device
                        // with both timestamps shows the confirmed text. The active flag is only
                        // consulted when no wipe is recorded.
                        Text(
                            when {
                                acknowledged -> "Wissen door app bevestigd"
                                pendingWipe -> "Wacht op apparaat"
                                device.optBoolean("active") -> "Actief"
                                else -> "Toegang ingetrokken"
                            },
                        )
                        // A JSON null comes back from optString as the text "null", so that value
                        // and blank are both shown as unknown.
                        Text("Laatst gezien: ${device.optString("last_seen_at").takeUnless { it.isBlank() || it == "null" } ?: "onbekend"}")
                        // Shown only when no wipe is pending, since an already pending wipe makes
                        // the missing key irrelevant.
                        if (!pendingWipe && !device.optBoolean("can_receive_wipe"))
                            Text("Dit apparaat heeft geen beschikbare wissleutel.")
                        // The wipe request carries only the reason. It is enabled when no wipe is
                        // pending, the device reports `can_receive_wipe` and the trimmed reason
                        // has at least 3 characters.
                        OutlinedButton(onClick = {
                            pending =
                                AccountSubmit(
                                    "/api/v1/users/$selected/devices/${device.optString("id")}/wipe",
                                    "POST",
                                    JSONObject().put("reason", reason.trim()),
                                    "Boorlog-gegevens wissen",
                                    "Wisopdracht voor ${device.optString("display_name")}. Niet gesynchroniseerde werkgegevens op dit apparaat kunnen verloren gaan. Wacht op de bevestiging van de app.",
                                )
                        }, enabled = !busy &&
                            !pendingWipe &&
                            device.optBoolean("can_receive_wipe") &&
                            reason.trim().length >= 3) { Text("Boorlog-gegevens wissen") }
                    }
                }
            }
        }

        // Increments `reloadKey`, which refetches in the current mode without changing the
        // selection.
        OutlinedButton(onClick = { reloadKey++ }, enabled = !busy) {
            Text("Vernieuwen")
        }
    }

    pending?.let { submit ->
        AlertDialog(
            onDismissRequest = {
                if (!busy) {
                    pending = null
                    password = ""
                }
            },
            title = { Text(submit.title) },
            text = { Text(submit.effect) },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // Clearing both message and error first means only the outcome of this
                        // request is shown afterwards.
                        busy = true
                        error = ""
                        message = ""
                        try {
                            withContext(Dispatchers.IO) {
                                // PATCH requests are routed through mutateAdmin's override header;
                                // other methods go out unchanged.
                                mutateAdmin(token, submit.path, submit.method, submit.body)
                            }
                            pending = null
                            password = ""
                            creating = false
                            message = "Actie is uitgevoerd."
                            // On success the dialog closes, create mode ends and `reloadKey`
                            // triggers a fresh load of the list or the current user's detail.
                            reloadKey++
                        } catch (cancel: CancellationException) {
                            throw cancel
                        } catch (_: Exception) {
                            // On failure `pending` is kept, so the dialog stays open and the same
                            // request can be confirmed again after checking.
                            error = "Nog niet uitgevoerd. Controleer de reden en laad het account opnieuw."
                        } finally {
                            // Reset in finally so the controls unlock after success, failure or
                            // cancellation.
                            busy = false
                        }
                    }
                }, enabled = !busy) { Text("Bevestigen") }
            },
            dismissButton = {
                TextButton({
                    // Cancel discards the staged request and the typed password, but leaves the
                    // other inputs as they are.
                    pending = null
                    password = ""
                }, enabled = !busy) { Text("Annuleren") }
            },
        )
    }
}

/**
 * Fetches the account list with the session token, for the list mode and the shared roles and
 * employees.
 */
private fun loadAccountOverview(token: String): JSONObject = ApiClient.request("/api/v1/users", token = token)

/**
 * Fetches one account by id, with the `user`, `roles`, `employee` and `devices` data the detail
 * view reads.
 */
private fun loadAccountDetail(token: String, id: String): JSONObject = ApiClient.request("/api/v1/users/$id", token = token)

/** HttpURLConnection refuses PATCH, so it goes out as POST with X-HTTP-Method-Override. */
private fun mutateAdmin(token: String, endpoint: String, method: String, payload: JSONObject): JSONObject =
    if (method == "PATCH") ApiClient.request(endpoint, "POST", payload, token, mapOf("X-HTTP-Method-Override" to "PATCH"))
    else ApiClient.request(endpoint, method, payload, token)
