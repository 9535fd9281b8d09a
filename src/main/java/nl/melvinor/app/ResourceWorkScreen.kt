/*
 * Compose screens for viewing and editing the work profile of a vehicle, employee or project, plus
 * a read-only planning history summary. VehicleMenuScreen loads a vehicle and the caller's
 * permissions, then swaps itself for one of three sub-screens based on a nullable section string.
 * Each sub-screen returns by clearing that string. WorkProfileScreen picks an endpoint from kind,
 * copies the profile's arrays into editable state, and hands the state holders to
 * WorkProfileSaveButton inside a confirmation dialog. Each loader runs on Dispatchers.IO inside
 * LaunchedEffect, rethrows cancellation, and shows a Dutch error text on any other failure.
 */
package nl.melvinor.app

import androidx.activity.compose.BackHandler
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * A null array gives an empty list. optJSONObject yields null for entries that are not objects,
 * and mapNotNull drops them, so [{..}, 5, {..}] gives two objects.
 */
private fun JSONArray?.objects(): List<JSONObject> {
    this ?: return emptyList()
    return (0 until length()).mapNotNull(::optJSONObject)
}

/**
 * Every index yields one entry, so the list is as long as the array and keeps its order;
 * non-string values come back in string form.
 */
private fun JSONArray?.strings(): List<String> {
    this ?: return emptyList()
    return (0 until length()).map(::optString)
}

/**
 * Builds a code-to-name map from the items of all groups, then maps the codes under codesKey
 * through it in array order. When codes repeat, associate keeps the last name. A code with no name
 * or a blank name falls back to the code itself: items [{code:"a",name:"Ramen"}] with codes
 * ["a","b"] give ["Ramen","b"].
 */
fun JSONObject.workLabels(codesKey: String = "work_codes"): List<String> {
    val names = optJSONArray("groups").objects()
        .flatMap { group -> group.optJSONArray("items").objects() }
        .associate { item -> item.optString("code") to item.optString("name") }
    return optJSONArray(codesKey).strings()
        .map { code -> names[code]?.takeIf(String::isNotBlank) ?: code }
}

@Composable
fun VehicleMenuScreen(token: String, vehicleId: String, onBack: () -> Unit) {
    // The values "inventory", "work" and "history" open a sub-screen; null shows the menu below.
    var section by remember { mutableStateOf<String?>(null) }
    var vehicle by remember { mutableStateOf<JSONObject?>(null) }
    var rights by remember { mutableStateOf(emptyList<String>()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Key of the load effect; incrementing it cancels any running load and starts a new one.
    var reload by remember { mutableIntStateOf(0) }
    when (section) {
        "inventory" -> ResourceManagementScreen(token, "inventory", vehicleId, { section = null }, { section = null; reload++ })
        "work" -> WorkProfileScreen(token, "vehicle", vehicleId, false, { section = null; reload++ })
        "history" -> ResourceHistoryScreen(token) { section = null }
        else -> {
            // Registered only in the menu branch, so each sub-screen handles back itself while it
            // is shown.
            BackHandler(onBack = onBack)
            // The effect sits in the menu branch, so opening a section removes it from composition
            // and returning starts it again. The reload key also restarts it in place for the
            // refresh button.
            LaunchedEffect(reload) {
                try {
                    // first is the vehicle object; second carries the "permissions" array read
                    // below.
                    val result = withContext(Dispatchers.IO) { vehicleWorkProfileRequest(vehicleId, token) }
                    vehicle = result.first
                    rights = result.second.optJSONArray("permissions").strings()
                    // vehicle is never reset before a reload, so the previous vehicle stays on
                    // screen during a refresh and after a failed one.
                    loadError = null
                } catch (error: CancellationException) {
                    // Rethrown so a cancelled load, from leaving the menu or a reload restart,
                    // ends quietly instead of setting the error text.
                    throw error
                } catch (_: Exception) {
                    loadError = "Voertuig kon niet worden geladen. Probeer opnieuw."
                }
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onBack) { Text("Terug") }
                    TextButton(onClick = { reload++ }) { Text("Verversen") }
                }
                Text(vehicle?.optString("name") ?: "Voertuig", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                loadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Spins only until the first result or error, because later reloads keep the old
                // vehicle.
                if (vehicle == null && loadError == null) CircularProgressIndicator()
                vehicle?.let { item ->
                    val services = item.workLabels()
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("Overzicht", fontWeight = FontWeight.Bold)
                            // A missing availability reads as "available", and any unrecognised
                            // value also shows "Beschikbaar".
                            Text("Status: ${when (item.optString("availability", "available")) { "maintenance" -> "In onderhoud"; "breakdown" -> "Pech"; "unavailable" -> "Niet beschikbaar"; else -> "Beschikbaar" }}")
                            Text("Gekozen diensten / capaciteiten (${services.size})", fontWeight = FontWeight.Bold)
                            if (services.isEmpty()) Text("Nog geen diensten of capaciteiten gekozen.")
                            services.forEach { Text("• $it") }
                            Text("Voorkeursdiensten gelden voor monteurs; bij voertuigen bepaalt alleen geschiktheid of een dienst kan worden ingepland.")
                        }
                    }
                    Button(onClick = { section = "inventory" }, modifier = Modifier.fillMaxWidth()) { Text("Voorraad en apparatuur") }
                    Button(onClick = { section = "work" }, modifier = Modifier.fillMaxWidth()) { Text("Diensten en capaciteiten") }
                    Text("Stel in waarvoor de wagen is uitgerust. De planning controleert ook de capaciteiten van de monteur en beschikbaarheid.")
                    // Shown only when the loaded permissions contain "planning.read".
                    if ("planning.read" in rights) OutlinedButton(onClick = { section = "history" }, modifier = Modifier.fillMaxWidth()) { Text("Historie en schattingen") }
                }
            }
        }
    }
}

@Composable
fun WorkProfileScreen(
    token: String,
    kind: String,
    resourceId: String,
    preferredLimit: Boolean = false,
    onBack: () -> Unit
) {
    val project = kind == "project"
    // For example, kind "vehicle" with id "v1" gives "/api/v1/resources/vehicle/v1/work-profile";
    // a project uses its own route without kind.
    val path = if (project) {
        "/api/v1/projects/$resourceId/work-profile"
    } else {
        "/api/v1/resources/$kind/$resourceId/work-profile"
    }
    val scope = rememberCoroutineScope()
    // These holders are kept as State objects, not only as delegates, so the same holders can be
    // passed to WorkProfileSaveButton below.
    val profileState = remember { mutableStateOf<JSONObject?>(null) }
    var profile by profileState
    val selectedState = remember { mutableStateOf(setOf<String>()) }
    var selected by selectedState
    val selectedPricesState = remember { mutableStateOf(setOf<String>()) }
    var selectedPrices by selectedPricesState
    val preferredState = remember { mutableStateOf(emptyList<String>()) }
    var preferred by preferredState
    val availabilityState = remember { mutableStateOf("available") }
    var availability by availabilityState
    var canManage by remember { mutableStateOf(false) }
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    var search by remember { mutableStateOf("") }
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val confirmState = remember { mutableStateOf(false) }
    var confirm by confirmState
    var reload by remember { mutableIntStateOf(0) }
    // Clearing profile and error first brings back the spinner and throws away unsaved edits,
    // which are replaced by the server values.
    LaunchedEffect(reload) {
        profile = null
        loadError = null
        try {
            withContext(Dispatchers.IO) { workProfileRequest(path, token) }.let { result ->
                profile = result.first
                // Capabilities form an unordered set, but preferences stay a list because their
                // order is their rank.
                selected = result.first.optJSONArray("work_codes").strings().toSet()
                preferred = result.first.optJSONArray("preferences").strings()
                selectedPrices = result.first.optJSONArray("price_codes").strings().toSet()
                availability = result.first.optString("availability", "available")
                // Any kind other than "employee" or "project", such as "vehicle", needs
                // "inventory.manage".
                val permission = when (kind) { "employee" -> "employees.manage"; "project" -> "planning.manage"; else -> "inventory.manage" }
                canManage = permission in result.second.optJSONArray("permissions").strings()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            loadError = "Gegevens niet beschikbaar. Controleer je verbinding en rechten."
        }
    }
    // Back stays intercepted while saving, but is ignored until the save finishes.
    BackHandler { if (!saving) onBack() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = onBack, enabled = !saving) { Text("Terug") }
            TextButton(onClick = { reload++ }, enabled = !saving) { Text("Verversen") }
        }
        Text(when {
            preferredLimit -> "Drie voorkeursdiensten"
            project -> "Werkzaamheden voor planning"
            else -> "Geschikte diensten"
        }, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(when {
            preferredLimit -> "Kies maximaal drie diensten die deze monteur het liefst doet. Alleen aangevinkte capaciteiten zijn beschikbaar. De volgorde van kiezen bepaalt voorkeur 1, 2 en 3."
            project -> "Kies prijsregels en eventuele extra werkzaamheden. Dit bepaalt de vereiste capaciteiten voor monteur en wagen; het verandert geen offertebedrag."
            else -> "Vink alleen werkzaamheden aan die deze monteur kan uitvoeren of waarvoor deze wagen daadwerkelijk is uitgerust."
        })
        if (kind == "employee") Text("Voorkeuren tellen mee bij vergelijkbare reistijd. Geschiktheid en beschikbaarheid gaan voor.")
        loadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (profile == null && loadError == null) CircularProgressIndicator()
        profile?.let { item ->
            if (!canManage) Text("Je kunt dit bekijken. Wijzigen vereist beheerrechten.")
            if (kind == "vehicle") {
                Text("Voertuigstatus", fontWeight = FontWeight.Bold)
                // Tapping a chip only changes local state; nothing is stored until the profile is
                // saved.
                listOf("available" to "Beschikbaar", "maintenance" to "In onderhoud", "breakdown" to "Pech", "unavailable" to "Niet beschikbaar").forEach { (value, label) ->
                    FilterChip(selected = availability == value, onClick = { availability = value }, label = { Text(label) }, enabled = canManage && !saving)
                }
                Text("Een niet-beschikbare wagen wordt uitgesloten van nieuwe boekingen. Controleer bestaande afspraken na een wijziging.")
            }
            OutlinedTextField(value = search, onValueChange = { search = it }, label = { Text("Zoeken") }, modifier = Modifier.fillMaxWidth())
            if (preferredLimit) {
                Text("Gekozen: ${preferred.size}/3")
                if (selected.isEmpty()) Text("Voeg eerst capaciteiten toe via Diensten bij deze monteur.")
            }
            // In preference mode, only codes already in selected are listed. The search text
            // matches names case-insensitively, and a blank search matches everything.
            item.optJSONArray("groups").objects().forEach { group ->
                val items = group.optJSONArray("items").objects()
                    .filter { entry ->
                        (!preferredLimit || entry.optString("code") in selected) &&
                            (search.isBlank() || entry.optString("name").contains(search, ignoreCase = true))
                    }
                // A group whose items are all filtered out is hidden, heading included.
                if (items.isNotEmpty()) {
                    Text(group.optString("name"), fontWeight = FontWeight.Bold)
                    items.forEach { entry ->
                        val code = entry.optString("code")
                        val checked = if (preferredLimit) code in preferred else code in selected
                        Row(verticalAlignment = Alignment.Top) {
                            // In preference mode, once three are chosen every unchecked box is
                            // disabled, while checked ones stay enabled so a choice can be
                            // removed; with preferred ["a","b","c"], box "d" is disabled.
                            Checkbox(
                                checked = checked,
                                enabled = canManage && !saving && (!preferredLimit || checked || preferred.size < 3),
                                onCheckedChange = { isChecked ->
                                    if (preferredLimit) preferred = if (isChecked) preferred + code else preferred - code else {
                                        selected = if (isChecked) selected + code else selected - code
                                        // Dropping a capability also drops it from the
                                        // preferences, so no preference names a code missing from
                                        // selected.
                                        if (!isChecked) preferred = preferred - code
                                    }
                                }
                            )
                            // The rank shown is the list position plus one.
                            Text(((if (preferredLimit && checked) "${preferred.indexOf(code) + 1}. " else "") + entry.optString("name")), Modifier.padding(top = 12.dp))
                        }
                    }
                }
            }
            // Projects pick price rules directly by price_code and filter them by label; these
            // rules are not derived from the chosen work codes.
            if (project) {
                Text("Gekoppelde prijslijst", fontWeight = FontWeight.Bold)
                item.optJSONArray("prices").objects()
                    .filter { search.isBlank() || it.optString("label").contains(search, ignoreCase = true) }
                    .forEach { entry ->
                        val code = entry.optString("price_code")
                        Row(verticalAlignment = Alignment.Top) {
                            Checkbox(checked = code in selectedPrices, enabled = canManage && !saving, onCheckedChange = { selectedPrices = if (it) selectedPrices + code else selectedPrices - code })
                            Text(entry.optString("label"), Modifier.padding(top = 12.dp))
                        }
                    }
            } else if (!preferredLimit) {
                // A rule counts only if it lists at least one work code and every one of them is
                // selected. Required ["a","b"] with selected {"a"} is left out, and with
                // {"a","b","c"} it counts. Rules with an empty list never count.
                val compatiblePrices = item.optJSONArray("prices").objects().filter { entry ->
                    val required = entry.optJSONArray("work_codes").strings()
                    required.isNotEmpty() && selected.containsAll(required)
                }
                Text("Passende prijsregels: ${compatiblePrices.size}", fontWeight = FontWeight.Bold)
                // Lists at most 12 rules and sums up the rest: 15 matches show 12 bullets plus "En
                // 3 andere prijsregels."
                compatiblePrices.take(12).forEach { entry -> Text("• ${entry.optString("label")}") }
                if (compatiblePrices.size > 12) Text("En ${compatiblePrices.size - 12} andere prijsregels.")
                Text("Voor extra werk zonder vaste prijs blijft een aanvraag of persoonlijk afgestemde boeking nodig.")
            }
            // Only opens the confirmation; the write itself runs from WorkProfileSaveButton in the
            // dialog.
            Button(onClick = { confirm = true }, enabled = canManage && !saving, modifier = Modifier.fillMaxWidth()) { Text("Opslaan") }
        }
    }
    // Tapping outside the dialog is ignored while saving, so it cannot close in the middle of a
    // save.
    if (confirm) AlertDialog(
        onDismissRequest = { if (!saving) confirm = false },
        title = { Text("Eligibiliteit opslaan?") },
        text = { Text("Deze capaciteiten beïnvloeden planning, snelle boeking en AI-routescan direct.") },
        confirmButton = {
            WorkProfileSaveButton(scope, project, path, token, onBack, savingState, selectedState, profileState, selectedPricesState, preferredState, availabilityState, confirmState, loadErrorState)
        },
        dismissButton = {
            TextButton(onClick = { confirm = false }, enabled = !saving) {
                Text("Controleren")
            }
        }
    )
}

/**
 * Loads once each time it enters composition; it has no refresh action and no loading indicator.
 */
@Composable
fun ResourceHistoryScreen(token: String, onBack: () -> Unit) {
    var summary by remember { mutableStateOf<JSONObject?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    BackHandler(onBack = onBack)
    LaunchedEffect(Unit) {
        try {
            summary = withContext(Dispatchers.IO) { resourceHistoryRequest(token) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Only the error text is set; summary stays null, so nothing else is drawn.
            loadError = "Historie kon niet worden opgehaald."
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton(onClick = onBack) { Text("Terug") }
        Text("Planhistorie en schattingen", style = MaterialTheme.typography.headlineSmall)
        loadError?.let { Text(it) }
        summary?.let { item ->
            Text("Plan- en routewijzigingen: ${item.optInt("planning_events")}")
            Text("Bewaarde GPS-metingen: ${item.optInt("gps_samples")}")
            Text(item.optString("explanation"))
            Text("GPS: één meting per vijf minuten tijdens een actieve route, afgerond op circa 100 meter, maximaal 30 dagen. Planhistorie: maximaal twee jaar.")
            item.optJSONArray("items").objects().forEach { entry ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top) {
                        Text(entry.optString("name"), fontWeight = FontWeight.Bold)
                        Text("Afgeronde metingen: ${entry.optInt("samples")}")
                        // optInt gives 0 for a missing count, so any entry with fewer than 10
                        // samples, including one with no count, shows the not-enough-history text
                        // instead of p75_minutes.
                        Text(
                            if (entry.optInt("samples") < 10) "Nog onvoldoende historie voor aanpassing."
                            else "75% van de gemeten klussen duurde maximaal ${entry.optInt("p75_minutes")} minuten."
                        )
                    }
                }
            }
        }
    }
}
