/*
 * Shows one screen for vehicle administration (sections "vehicles" and "vehicle_new") or for
 * inventory stock (any other section), loading the data through loadResourceData and showing what
 * the user's rights allow. A load runs whenever the section changes or reloadRequest is
 * incremented. Every write first becomes a ResourceChange held in pendingChange, then goes to the
 * API only after the user confirms it in a dialog. After a successful write the data reloads and
 * onSaved receives a message. Selecting a vehicle, adding one from the inventory page, or opening
 * inventory with manage rights hands the screen over to another composable.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Returns an empty list for a null array and drops entries that are not JSON objects, because
 * optJSONObject yields null for them and mapNotNull filters those out.
 */
fun JSONArray?.records(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

@Composable
fun ResourceManagementScreen(token: String, section: String, initialVehicleId: String? = null, onBack: () -> Unit, onSaved: (String) -> Unit) {
    // Both vehicle sections use the vehicle layout; every other section value shows the inventory
    // layout.
    val vehiclePage = section == "vehicles" || section == "vehicle_new"
    // The initial vehicle is preselected only in the "vehicles" section; in the inventory section
    // the same id is used to preselect a stock location instead.
    var selectedVehicleId by remember { mutableStateOf(if (section == "vehicles") initialVehicleId else null) }
    // While a vehicle is selected, only its VehicleMenuScreen is shown and the rest of this screen
    // is not composed. Going back from the menu clears the selection.
    selectedVehicleId?.let { VehicleMenuScreen(token, it) { selectedVehicleId = null }; return }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var rights by remember { mutableStateOf(setOf<String>()) }
    var vehicles by remember { mutableStateOf(listOf<JSONObject>()) }
    var locations by remember { mutableStateOf(listOf<JSONObject>()) }
    var balances by remember { mutableStateOf(listOf<JSONObject>()) }
    // Works only as a trigger: each increment is a new LaunchedEffect key, so the data loads
    // again.
    var reloadRequest by remember { mutableIntStateOf(0) }
    // Opening the "vehicle_new" section shows the add form straight away instead of the Add
    // button.
    var addingVehicle by remember { mutableStateOf(section == "vehicle_new") }
    // Set from the inventory page when no locations exist. After a save in the nested form, the
    // location is cleared and the data reloads.
    var showVehicleNew by remember { mutableStateOf(false) }
    var newCode by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    var newRegistration by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    var sku by remember { mutableStateOf("") }
    // Holds either "receive" or "consume"; it decides which location field the movement body uses.
    var movementType by remember { mutableStateOf("receive") }
    var quantity by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // Adding a vehicle from the inventory page opens the vehicle form as a nested screen.
    if (showVehicleNew) { ResourceManagementScreen(token, "vehicle_new", initialVehicleId = null, onBack = { showVehicleNew = false }, onSaved = { message -> showVehicleNew = false; location = ""; reloadRequest++; onSaved(message) }); return }
    // A change is only sent after confirmation in the dialog.
    var pendingChange by remember { mutableStateOf<ResourceChange?>(null) }
    // Used to launch the save request from the dialog's click handler, which is not a composable
    // context.
    val scope = rememberCoroutineScope()
    // Back does nothing while a save is running; otherwise it first closes an open confirmation
    // dialog and leaves the screen only after that.
    BackHandler { if (!saving) { if (pendingChange != null) pendingChange = null else onBack() } }
    // A new key value cancels a running load before the next one starts.
    LaunchedEffect(section, reloadRequest) {
        loading = true; error = null
        try {
            // The result carries the rights, the vehicles, and a pair holding the locations and
            // the balances.
            val result = loadResourceData(token, vehiclePage)
            rights = result.first
            vehicles = result.second
            locations = result.third.first
            balances = result.third.second
            // Runs only while no location is chosen yet, so a reload does not overwrite the user's
            // choice. The vehicle's location code is used, and org.json's text "null" for a JSON
            // null becomes empty, leaving no location selected.
            if (location.isBlank() && initialVehicleId != null) {
                location = vehicles.firstOrNull { it.optString("id") == initialVehicleId }?.optString("inventory_location_code").orEmpty().takeUnless { it == "null" }.orEmpty()
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that a superseded or abandoned load stops instead of
            // being reported as a load error.
            throw exception
        } catch (exception: Exception) {
            error = "Gegevens konden niet worden geladen. Controleer je verbinding en beheerrechten."
        } finally {
            // Clears the spinner after success, failure or cancellation alike.
            loading = false
        }
    }
    // Waits until loading has finished so the rights are known. Inventory managers then get
    // InventoryManagementScreen, and users without the manage right stay on the read-only view
    // below.
    if (!loading && !vehiclePage && rights.contains("inventory.manage")) { InventoryManagementScreen(token, initialVehicleId, onBack); return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Refresh is blocked during a load or a save, so a reload cannot start in the middle of a
        // write.
        Row(verticalAlignment = Alignment.Top) { TextButton(onClick = onBack, enabled = !saving) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Terug naar voertuigkeuze") }; Text(if (vehiclePage) "Voertuigbeheer" else "Voorraadbeheer", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f)); TextButton(onClick = { reloadRequest++ }, enabled = !saving && !loading) { Icon(Icons.Outlined.Refresh, contentDescription = "Gegevens opnieuw laden") } }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The checks run in order: spinner, then the missing read right, then the vehicle list,
        // and otherwise the inventory view.
        if (loading) CircularProgressIndicator() else if (!rights.contains("inventory.read")) Text("Je hebt geen toegang tot dit onderdeel.") else if (vehiclePage) {
            if (vehicles.isEmpty()) Text("Er zijn nog geen voertuigen geregistreerd.")
            // Tapping a vehicle card opens its vehicle menu.
            vehicles.forEach { vehicle -> OutlinedCard(onClick = { selectedVehicleId = vehicle.optString("id") }, modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { Text("${vehicle.optString("name")} ›", fontWeight = FontWeight.Bold); Text("${vehicle.optString("code")} · ${vehicle.optString("registration").takeUnless { it == "null" }.orEmpty()}"); Text(if (vehicle.optBoolean("active")) "Actief" else "Inactief") } } }
            // The add form is offered only to users with the manage right.
            if (rights.contains("inventory.manage")) if (!addingVehicle) Button({ addingVehicle = true }) { Text("Voertuig toevoegen") } else {
                Text("Nieuw voertuig", fontWeight = FontWeight.Bold)
                // Input is cut to 100, 200 and 50 characters as it is typed.
                OutlinedTextField(newCode, { newCode = it.take(100) }, Modifier.fillMaxWidth(), label = { Text("Voertuigcode") }, singleLine = true)
                OutlinedTextField(newName, { newName = it.take(200) }, Modifier.fillMaxWidth(), label = { Text("Weergavenaam") }, singleLine = true)
                OutlinedTextField(newRegistration, { newRegistration = it.take(50) }, Modifier.fillMaxWidth(), label = { Text("Kenteken, optioneel") }, singleLine = true)
                Text("Opslaan registreert het voertuig met een eigen voorraadlocatie. Je kunt het daarna kiezen bij de monteur.")
                // The code is uppercased with Locale.ROOT so the result does not depend on the
                // device language. The button only prepares the change for confirmation; nothing
                // is sent here.
                Button(onClick = {
                    val body = JSONObject().put("code", newCode.trim().uppercase(Locale.ROOT)).put("name", newName.trim()).put("registration", newRegistration.trim()).put("capabilities", JSONArray())
                    pendingChange = ResourceChange("Voertuig toevoegen?", "${newName.trim()} wordt toegevoegd. Voorraad wordt niet vooraf ingevuld.", "/api/v1/vehicles", body)
                }, enabled = !saving && newCode.isNotBlank() && newName.isNotBlank()) { Text("Voertuig opslaan") }
            }
        } else {
            Text("Kies een voorraadlocatie en artikel. Bijboeken telt voorraad erbij; afboeken registreert verbruik.")
            // With no locations at all, managers are offered the nested vehicle form, because a
            // new vehicle brings its own stock location.
            if (locations.isEmpty()) { Text("Geen voorraadlocaties beschikbaar. Een nieuw voertuig krijgt automatisch een eigen voorraadlocatie."); if (rights.contains("inventory.manage")) Button({ showVehicleNew = true }) { Text("Voertuig toevoegen") } }
            // Choosing a location clears the selected article.
            locations.forEach { item -> FilterChip(selected = location == item.optString("code"), onClick = { location = item.optString("code"); sku = "" }, label = { Text(item.optString("name")) }) }
            // Articles appear only after a location is chosen.
            if (location.isNotBlank()) {
                // Only articles at the selected location can be picked.
                val scoped = balances.filter { it.optString("location_code") == location }
                if (scoped.isEmpty()) Text("Geen artikelen beschikbaar op deze locatie.")
                scoped.forEach { balance -> OutlinedCard(onClick = { sku = balance.optString("sku") }, modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { Text((if (sku == balance.optString("sku")) "✓ " else "") + balance.optString("name"), fontWeight = FontWeight.Bold); Text("Aanwezig: ${balance.optString("quantity")} · Gereserveerd: ${balance.optString("reserved")} · Vrij: ${balance.optString("free_quantity")}") } } }
                // Null when no article is chosen, or when the chosen sku is not stocked at this
                // location.
                val selectedBalance = scoped.firstOrNull { it.optString("sku") == sku }
                if (selectedBalance != null && rights.contains("inventory.manage")) {
                    Text("Voorraad aanpassen: ${selectedBalance.optString("name")}", fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FilterChip(selected = movementType == "receive", onClick = { movementType = "receive" }, label = { Text("Voorraad bijboeken") }); FilterChip(selected = movementType == "consume", onClick = { movementType = "consume" }, label = { Text("Verbruik afboeken") }) }
                    OutlinedTextField(quantity, { quantity = it.take(20) }, Modifier.fillMaxWidth(), label = { Text("Aantal wijziging") }, singleLine = true)
                    OutlinedTextField(note, { note = it.take(1000) }, Modifier.fillMaxWidth(), label = { Text("Reden") })
                    // Validation stops at the first failing rule and shows it in the error text.
                    // "1,5" becomes 1.5 and passes; "0", "abc" and "100001" are rejected. A
                    // consume of 4 against a free_quantity of 3 is refused, and a missing
                    // free_quantity counts as 0. The quantity is sent as a positive change. It
                    // goes to to_location_code for a receive and to from_location_code for a
                    // consume.
                    Button(onClick = {
                        val amount = quantity.trim().replace(',', '.').toDoubleOrNull()
                        if (amount == null || amount.isInfinite() || amount.isNaN() || amount <= 0 || amount > 100000) error = "Vul een geldig aantal in, groter dan nul en maximaal 100000."
                        else if (note.isBlank()) error = "Vul een reden voor de voorraadwijziging in."
                        else if (movementType == "consume" && amount > selectedBalance.optDouble("free_quantity", 0.0)) error = "Er is onvoldoende vrije voorraad. Gereserveerde voorraad kan niet worden afgeboekt."
                        else { error = null; val body = JSONObject().put("sku", sku).put("movement_type", movementType).put("quantity", amount).put("note", note.trim()); body.put(if (movementType == "receive") "to_location_code" else "from_location_code", location); pendingChange = ResourceChange("Voorraadwijziging opslaan?", "${if (movementType == "receive") "+" else "−"}$amount ${selectedBalance.optString("name")} op locatie $location. Dit is een wijziging, niet het nieuwe totaalaantal.", "/api/v1/inventory/movements", body) }
                    }, enabled = !saving) { Text("Voorraadwijziging controleren") }
                }
            }
            // Read-only users still see the balances, with this notice underneath.
            if (!rights.contains("inventory.manage")) Text("Je kunt de voorraad bekijken. Aanpassen vereist voorraadbeheerrechten.")
        }
        // saving is set before the coroutine launches, so a second tap sees it at once. Dismissing
        // the dialog is blocked during the request.
        pendingChange?.let { change -> AlertDialog(onDismissRequest = { if (!saving) pendingChange = null }, title = { Text(change.title) }, text = { Text(change.explanation) }, confirmButton = { TextButton(onClick = { if (!saving) { saving = true; scope.launch {
            // saving blocks duplicate requests until this one finishes.
            runCatching {
                // Every confirmation of this change sends its one idempotency key, so a retry after
                // a lost answer is not stored twice.
                withContext(Dispatchers.IO) { ApiClient.request(change.path, "POST", change.body, token, mapOf("Idempotency-Key" to change.idempotencyKey)) }
            }.onSuccess {
                // Removing the question mark turns the dialog title into the confirmation, for
                // example "Voertuig toevoegen?" into "Voertuig toevoegen. Gegevens zijn opnieuw
                // geladen.".
                pendingChange = null; saving = false; reloadRequest++; onSaved(change.title.removeSuffix("?") + ". Gegevens zijn opnieuw geladen.")
            }.onFailure { exception ->
                if (exception is CancellationException) throw exception
                // The dialog stays open with the same pendingChange, so confirming again resends
                // the same body and idempotency key.
                saving = false; error = if (vehiclePage) "Dit voertuig kon niet worden opgeslagen." else "Deze voorraadwijziging kon niet worden opgeslagen. Controleer locatie, artikel, aantal en reden."
            }
        } } }, enabled = !saving) { Text(if (saving) "Bezig met opslaan…" else "Definitief opslaan") } }, dismissButton = { TextButton({ pendingChange = null }, enabled = !saving) { Text("Wijzigen") } }) }
    }
}
