/*
 * Shows stock per location (vehicle or warehouse), lets the user book receipts, consumption,
 * counts and transfers, and lets them create or edit products through the inventory management
 * endpoints. A LaunchedEffect keyed on locationId and reload fetches the overview, picks a
 * location and loads that location's items and history. Every change is first built into a
 * StockSubmit held in pending, which opens a confirmation dialog; only on confirm does
 * submitStockChange send it. All state lives in InventoryManagementScreen, and the helpers receive
 * lambdas that write that state back. A successful save bumps reload, which runs the load again.
 */
package nl.melvinor.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Turns a JSON array into its object entries. A null array gives an empty list, and entries that
 * are not objects are skipped by mapNotNull, so callers never see nulls.
 */
private fun stockRows(array: JSONArray?) = if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

/**
 * Formats a numeric string for display with a decimal comma and no trailing zeros, for example
 * "12.500" becomes "12,5" and "100" becomes "100", because toPlainString avoids the 1E+2 form.
 * Text that is not a number, including an empty string, is returned unchanged.
 */
private fun stockNumber(value: String) =
    value.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString()?.replace('.', ',') ?: value

// Parses an entered amount; null when negative, above 100000 or with more than 3 decimals.
private fun number(value: String): BigDecimal? {
    // Accepts both decimal comma and dot by trimming and mapping ',' to '.'. For example " 1,5000
    // " becomes 1.5000. The unstripped value is returned, so its toPlainString is "1.5000".
    val parsed = value.trim().replace(',', '.').toBigDecimalOrNull() ?: return null
    return if (
        parsed < BigDecimal.ZERO ||
        parsed > BigDecimal("100000") ||
        parsed.stripTrailingZeros().scale() > 3
    ) {
        null
    } else {
        parsed
    }
}

/**
 * Opens the product editor by pushing an item's fields into the screen state through the given
 * setters. An existing item fills id, updated_at, sku, name, unit and thresholds for a PUT; a null
 * item clears them for a new product. It always sets editing and clears any error.
 */
private fun editProduct(
    editingId: (String) -> Unit,
    expectedUpdated: (String) -> Unit,
    sku: (String) -> Unit,
    name: (String) -> Unit,
    unit: (String) -> Unit,
    minimum: (String) -> Unit,
    safety: (String) -> Unit,
    editing: (Boolean) -> Unit,
    errorMessage: (String?) -> Unit,
    item: JSONObject?,
) {
    editingId(item?.optString("id").orEmpty())
    // The loaded updated_at is kept so the later PUT can send it as expected_updated_at.
    expectedUpdated(item?.optString("updated_at").orEmpty())
    sku(item?.optString("sku").orEmpty())
    name(item?.optString("name").orEmpty())
    // These fallbacks only take effect for a null item, because optString on an existing object
    // returns an empty string, not null, for a missing key.
    unit(item?.optString("unit") ?: "stuk")
    minimum(item?.optString("reorder_point") ?: "0")
    safety(item?.optString("safety_stock") ?: "0")
    editing(true)
    errorMessage(null)
}

@Composable
fun InventoryManagementScreen(
    token: String,
    initialVehicleId: String? = null,
    onBack: () -> Unit,
) {
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Rows as returned by the server. locations feeds both dropdowns, products feeds the list, and
    // history feeds the recent-changes block.
    var locations by remember { mutableStateOf(emptyList<JSONObject>()) }
    var products by remember { mutableStateOf(emptyList<JSONObject>()) }
    var history by remember { mutableStateOf(emptyList<JSONObject>()) }
    // Changing locationId restarts the load effect, because it is one of the effect's keys.
    var locationId by remember { mutableStateOf("") }
    var destinationId by remember { mutableStateOf("") }
    // Id of the product whose operation card is shown. An empty string means no card.
    var selected by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    // One of "receive", "consume", "count" or "transfer". It picks the quantity label, the
    // validation rules and the request body.
    var action by remember { mutableStateOf("receive") }
    var quantity by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // A counter bumped only to re-run the load effect. Its value has no other meaning.
    var reload by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    // True from confirm until submitStockChange finishes. It disables buttons, back handling and
    // dialog dismissal.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf("") }
    // Non-null while a built request waits for confirmation. Its presence shows the dialog.
    var pending by remember { mutableStateOf<StockSubmit?>(null) }
    var editing by remember { mutableStateOf(false) }
    // Blank means the editor creates a product (POST). Otherwise it is the id being updated (PUT).
    var productId by remember { mutableStateOf("") }
    var expectedUpdated by remember { mutableStateOf("") }
    var sku by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var unit by remember { mutableStateOf("stuk") }
    var minimum by remember { mutableStateOf("0") }
    var safety by remember { mutableStateOf("0") }

    LaunchedEffect(locationId, reload) {
        loading = true
        error = null
        try {
            // fetchOverview blocks, so it runs on Dispatchers.IO.
            val overview = withContext(Dispatchers.IO) { fetchOverview(token) }
            locations = stockRows(overview.optJSONArray("locations"))
            if (locationId.isBlank()) {
                // When no location is chosen yet, the one whose vehicle_id equals initialVehicleId
                // is preferred, else the first. With initialVehicleId null no match is found, so
                // the first location is used. Assigning locationId changes an effect key, so
                // Compose restarts this effect with that id.
                locationId = locations.firstOrNull { it.optString("vehicle_id") == initialVehicleId }
                    ?.optString("id")
                    ?: locations.firstOrNull()?.optString("id").orEmpty()
            }
            // With no locations at all, the products shown come from the overview's own items
            // list.
            if (locationId.isBlank()) {
                products = stockRows(overview.optJSONArray("items"))
            } else {
                val stock = withContext(Dispatchers.IO) { fetchStock(token, locationId) }
                products = stockRows(stock.optJSONArray("items"))
                history = stockRows(stock.optJSONArray("history"))
            }
        } catch (cancel: CancellationException) { throw cancel } catch (e: Exception) {
            error = "Voorraad kon niet worden geladen. Vernieuw en controleer je beheerrechten."
        } finally {
            // Runs on success, failure and cancellation alike.
            loading = false
        }
    }

    // Back is swallowed while saving; otherwise it closes the dialog, then the editor, then the screen.
    BackHandler {
        if (!saving) {
            when {
                pending != null -> pending = null
                editing -> editing = false
                else -> onBack()
            }
        }
    }

    // Looked up by id in the current products on each composition, so after a reload a product no
    // longer present simply loses its card.
    val selectedItem = products.firstOrNull { it.optString("id") == selected }

    Column(
        Modifier.fillMaxSize().verticalScroll(scrollState).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Unlike system back, this button first leaves the editor and otherwise leaves the screen.
        TextButton(
            onClick = { if (editing) editing = false else onBack() },
            enabled = !saving,
        ) { Text("← Terug") }
        // The heading follows the editor mode: a blank productId means adding, otherwise editing.
        Text(
            if (editing) if (productId.isBlank()) "Product toevoegen" else "Product wijzigen" else "Voorraadbeheer",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (done.isNotBlank()) Text(done)
        when {
            // While loading, only the spinner shows, so neither the editor nor the list can be
            // used.
            loading -> CircularProgressIndicator()
            editing -> {
                // The product code can be typed only for a new product. An existing product keeps
                // its code, and the PUT body never sends sku.
                OutlinedTextField(
                    sku,
                    { sku = it.take(100) },
                    Modifier.fillMaxWidth(),
                    enabled = productId.isBlank(),
                    label = { Text("Productcode") },
                )
                OutlinedTextField(
                    name,
                    { name = it.take(200) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Productnaam") },
                )
                StockChoice(
                    "Eenheid",
                    unit,
                    listOf("stuk" to "stuk", "meter" to "meter", "liter" to "liter", "kg" to "kg", "set" to "set"),
                ) { unit = it }
                // Free text, capped at 20 characters. It is validated by number() only when the
                // Controleren button is pressed.
                OutlinedTextField(
                    minimum,
                    { minimum = it.take(20) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Wagenvoorraad drempel") },
                )
                OutlinedTextField(
                    safety,
                    { safety = it.take(20) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Magazijnmeting drempel") },
                )
                Button(
                    onClick = {
                        val min = number(minimum); val safe = number(safety)
                        if (name.isNotBlank() && min != null && safe != null) {
                            if (productId.isBlank() && !Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,99}").matches(sku)) {
                                error = "Controleer naam, productcode en aantallen (maximaal 3 decimalen)."
                            } else {
                                // Thresholds go out via toPlainString, so an entry of "2,5" is
                                // sent as "2.5".
                                val body = JSONObject()
                                    .put("name", name.trim())
                                    .put("unit", unit)
                                    .put("reorder_point", min.toPlainString())
                                    .put("safety_stock", safe.toPlainString())
                                // A new product gets a fresh random request_id. An update instead
                                // sends the updated_at captured when editing began;
                                // submitStockChange reports a 409 answer as a concurrent change.
                                if (productId.isBlank()) body.put("sku", sku).put("request_id", UUID.randomUUID().toString())
                                else body.put("expected_updated_at", expectedUpdated)
                                // For example, productId "42" gives PUT
                                // /api/v1/inventory/manage/items/42, and a blank id gives POST to
                                // /items. Nothing is sent until the dialog is confirmed.
                                pending = StockSubmit(
                                    "/api/v1/inventory/manage/items${if (productId.isBlank()) "" else "/$productId"}",
                                    if (productId.isBlank()) "POST" else "PUT",
                                    body,
                                    "Product ${name.trim()} opslaan. Bestaande voorraadaantallen blijven behouden.",
                                )
                            }
                        } else error = "Controleer naam, productcode en aantallen (maximaal 3 decimalen)."
                    },
                    enabled = !saving,
                ) { Text("Controleren") }
            }
            else -> {
                // Passing a null item opens an empty editor with unit "stuk" and thresholds "0".
                Button(
                    onClick = { editProduct(
                        editingId = { productId = it },
                        expectedUpdated = { expectedUpdated = it },
                        sku = { sku = it },
                        name = { name = it },
                        unit = { unit = it },
                        minimum = { minimum = it },
                        safety = { safety = it },
                        editing = { editing = it },
                        errorMessage = { error = it },
                        item = null,
                    ) },
                    enabled = !saving,
                ) { Text("Nieuw product toevoegen") }
                // Switching location clears the selection, quantity, note and success text. It
                // also restarts the load effect through the locationId key.
                StockChoice(
                    "Wagen of magazijn",
                    locationId,
                    locations.map { it.optString("id") to it.optString("name") },
                ) { locationId = it; selected = ""; quantity = ""; note = ""; done = "" }
                // Reloads the current location without changing the selection.
                TextButton(onClick = { reload++ }, enabled = !saving) { Text("Vernieuwen") }

                selectedItem?.let { item ->
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(item.optString("name"), fontWeight = FontWeight.Bold)
                            // Free is the amount consume and transfer may use. Reserved is the
                            // floor a count may not go below.
                            Text(
                                "Aanwezig: ${stockNumber(item.optString("quantity", "0"))} · Gereserveerd: " +
                                    "${stockNumber(item.optString("reserved", "0"))} · Vrij: " +
                                    stockNumber(item.optString("free_quantity", "0")),
                            )
                            TextButton(
                                onClick = { editProduct(
                                    editingId = { productId = it },
                                    expectedUpdated = { expectedUpdated = it },
                                    sku = { sku = it },
                                    name = { name = it },
                                    unit = { unit = it },
                                    minimum = { minimum = it },
                                    safety = { safety = it },
                                    editing = { editing = it },
                                    errorMessage = { error = it },
                                    item = item,
                                ) },
                            ) { Text("Productgegevens wijzigen") }
                            // Changing the action clears the quantity and destination so a value
                            // meant for one action is not reused for another.
                            StockChoice(
                                "Handeling",
                                action,
                                listOf(
                                    "receive" to "Aanvullen +",
                                    "consume" to "Afboeken −",
                                    "count" to "Onbalans corrigeren (telling)",
                                    "transfer" to "Overboeken naar andere wagen",
                                ),
                            ) { action = it; quantity = ""; destinationId = "" }
                            OutlinedTextField(
                                quantity,
                                { quantity = it.take(20) },
                                Modifier.fillMaxWidth(),
                                label = {
                                    Text(
                                        when (action) {
                                            "receive" -> "Ontvangen aantal"
                                            "consume" -> "Verbruikt aantal"
                                            "count" -> "Nieuw geteld totaal"
                                            else -> "Over te boeken aantal"
                                        },
                                    )
                                },
                            )
                            if (action == "count") {
                                Text("Vul het nieuwe totaalaantal in. Het verschil wordt als correctie vastgelegd; gereserveerde aantallen blijven beschermd.")
                            }
                            if (action == "transfer") {
                                // The current location is left out, so a transfer cannot target
                                // its own source.
                                val destinations = locations.filter { location -> location.optString("id") != locationId }
                                StockChoice(
                                    "Overboeken naar",
                                    destinationId,
                                    destinations.map { it.optString("id") to it.optString("name") },
                                ) { destinationId = it }
                            }
                            OutlinedTextField(
                                note,
                                { note = it.take(1000) },
                                Modifier.fillMaxWidth(),
                                label = { Text("Reden") },
                            )
                            // Checks run in order and the first failing one sets the error.
                            // Missing or unparseable free or reserved values count as zero.
                            Button(
                                onClick = {
                                    val amount = number(quantity)
                                    val available = item.optString("free_quantity", "0").toBigDecimalOrNull() ?: BigDecimal.ZERO
                                    val reserved = item.optString("reserved", "0").toBigDecimalOrNull() ?: BigDecimal.ZERO
                                    when {
                                        // Zero is allowed only for a count, for example counting a
                                        // location empty. Negatives are already rejected by
                                        // number().
                                        amount == null || (amount <= BigDecimal.ZERO && action != "count") ->
                                            error = "Vul een geldig aantal in, maximaal 100000 en 3 decimalen."
                                        note.isBlank() -> error = "Vul een reden in."
                                        action == "transfer" && (destinationId.isBlank() || destinationId == locationId) ->
                                            error = "Kies een andere wagen of het magazijn."
                                        // Example: with free_quantity "2.5", consuming 3 is
                                        // refused while consuming 2.5 passes.
                                        action in listOf("transfer", "consume") && amount > available ->
                                            error = "Onvoldoende vrije voorraad; gereserveerde aantallen blijven beschermd."
                                        // Example: with 2 reserved, a new count of 1 is refused
                                        // and a count of 2 passes.
                                        action == "count" && amount < reserved ->
                                            error = "Onvoldoende vrije voorraad; gereserveerde aantallen blijven beschermd."
                                        else -> {
                                            // Each build gets a new request_id, so cancelling and
                                            // pressing Controleren again produces a different id.
                                            val body = JSONObject()
                                                .put("request_id", UUID.randomUUID().toString())
                                                .put("item_id", selected).put("location_id", locationId)
                                                .put("action", action).put("quantity", amount.toPlainString())
                                                .put("note", note.trim())
                                            // The displayed quantity string is sent as
                                            // expected_quantity, so the count carries the total it
                                            // was based on.
                                            if (action == "count") body.put(
                                                "expected_quantity",
                                                item.optString("quantity", "0"),
                                            )
                                            if (action == "transfer") body.put("destination_id", destinationId)
                                            // Location names are only used in the summary text. An
                                            // id that is not found gives an empty name.
                                            val from = locations.firstOrNull { it.optString("id") == locationId }
                                                ?.optString("name").orEmpty()
                                            val to = locations.firstOrNull { it.optString("id") == destinationId }
                                                ?.optString("name").orEmpty()
                                            // Example: transferring "2,0" of a product named Kabel
                                            // from Wagen 1 to Magazijn gives "2 Kabel: Wagen 1 →
                                            // Magazijn.", since stockNumber drops the trailing
                                            // zero.
                                            val summary = when (action) {
                                                "transfer" -> "${stockNumber(amount.toPlainString())} ${item.optString("name")}: $from → $to."
                                                "count" -> "$from: geteld totaal ${stockNumber(amount.toPlainString())} (was ${stockNumber(item.optString("quantity"))})."
                                                else -> "$from: ${if (action == "receive") "+" else "−"}${stockNumber(amount.toPlainString())} ${item.optString("name")}."
                                            }
                                            pending = StockSubmit("/api/v1/inventory/manage/operations", "POST", body, summary)
                                            error = null
                                        }
                                    }
                                },
                                enabled = !saving,
                            ) { Text("Controleren") }
                        }
                    }
                }

                OutlinedTextField(
                    search,
                    { search = it.take(120) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Zoek product") },
                )
                // Case-insensitive substring match against name and sku joined by a space. A blank
                // search shows every product.
                val visible = products.filter { item ->
                    search.isBlank() ||
                        (item.optString("name") + " " + item.optString("sku"))
                            .contains(search, ignoreCase = true)
                }
                // Tapping a product selects it and clears the quantity, note and error but keeps
                // the chosen action. It then scrolls to the top, where the operation card appears.
                visible.forEach { item ->
                    OutlinedCard(
                        onClick = {
                            selected = item.optString("id")
                            quantity = ""; note = ""; error = null
                            scope.launch { scrollState.animateScrollTo(0) }
                        },
                        Modifier.fillMaxWidth(),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text("${if (selected == item.optString("id")) "✓ " else ""}${item.optString("name")} ›", fontWeight = FontWeight.Bold)
                            Text(item.optString("sku") + " · " + item.optString("unit"))
                            Text("Aanwezig: ${stockNumber(item.optString("quantity", "0"))} · Vrij: ${stockNumber(item.optString("free_quantity", "0"))}")
                        }
                    }
                }
                // Shown only when the server returned no products. A search that hides every
                // product shows nothing here.
                if (products.isEmpty()) Text("Nog geen producten. Voeg bovenaan een product toe.")
                if (history.isNotEmpty()) {
                    Text("Laatste voorraadmutaties", fontWeight = FontWeight.Bold)
                    // Only the first ten entries, in the order the server sent them, are shown.
                    history.take(10).forEach { entry ->
                        Text(
                            "${entry.optString("item_name")} · ${stockNumber(entry.optString("quantity"))} · " +
                                "${entry.optString("note")}\n${entry.optString("created_at")}",
                        )
                    }
                }
            }
        }
    }

    // While saving, dismissing by tapping outside or pressing Annuleren is blocked, so the dialog
    // stays until the request ends.
    pending?.let { item ->
        AlertDialog(
            onDismissRequest = { if (!saving) pending = null },
            title = { Text("Bevestigen") },
            text = { Text(item.summary) },
            confirmButton = {
                TextButton(
                    onClick = {
                        saving = true
                        scope.launch {
                            // The lambdas write the screen's state. The reload lambda bumps the
                            // counter so the load effect runs again after a save.
                            submitStockChange(item, token, { pending = it }, { editing = it }, { quantity = it },
                                { note = it }, { done = it }, { reload++ }, { error = it }, { saving = it })
                        }
                    },
                    enabled = !saving,
                ) { Text(if (saving) "Verwerken…" else "Bevestigen") }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }, enabled = !saving) { Text("Annuleren") }
            },
        )
    }
}

/**
 * A labelled button that opens a dropdown of (id, label) pairs and reports the chosen id. It keeps
 * only its own expanded flag; the current value always comes from the caller.
 */
@Composable
private fun StockChoice(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    onChange: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }, Modifier.fillMaxWidth()) {
            // Shows the label of the option whose id equals value, or "Kiezen…" when none matches,
            // for example while destinationId is still "".
            Text("$label: ${options.firstOrNull { it.first == value }?.second ?: "Kiezen…"}")
        }
        DropdownMenu(expanded, { expanded = false }) {
            options.forEach { (id, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { onChange(id); expanded = false })
            }
        }
    }
}

/**
 * A blocking call; the load effect runs it inside Dispatchers.IO.
 */
private fun fetchOverview(token: String): JSONObject = ApiClient.request("/api/v1/inventory/manage/overview", token = token)

/**
 * The location id is placed directly into the path. The caller runs this on Dispatchers.IO.
 */
private fun fetchStock(token: String, locationId: String): JSONObject =
    ApiClient.request("/api/v1/inventory/manage/locations/$locationId/stock", token = token)

/**
 * Sends the confirmed change. On success the form is emptied, the editor closed and the stock
 * reloaded; on failure the dialog closes with the error. saving is reset either way.
 */
private suspend fun submitStockChange(
    item: StockSubmit,
    token: String,
    pending: (StockSubmit?) -> Unit,
    editing: (Boolean) -> Unit,
    quantity: (String) -> Unit,
    note: (String) -> Unit,
    done: (String) -> Unit,
    reload: () -> Unit,
    error: (String?) -> Unit,
    saving: (Boolean) -> Unit,
) {
    try {
        // The response body is not used; only success or an exception matters.
        withContext(Dispatchers.IO) { ApiClient.request(item.path, item.method, item.body, token) }
        // The selection, action and destination are kept, so the same product stays selected after
        // the reload.
        pending(null); editing(false); quantity(""); note("")
        done("Opgeslagen. ${item.summary}")
        reload()
    } catch (cancel: CancellationException) {
        // Cancellation skips the error message, but the finally block still clears saving.
        throw cancel
    } catch (e: Exception) {
        pending(null)
        // A 409 status gets its own message telling the user to reload. Every other failure, HTTP
        // or not, gets the generic message.
        error(
            if (e is ApiClient.ApiHttpException && e.statusCode == 409) "Voorraad of product is intussen gewijzigd. Vernieuw en controleer de actuele aantallen."
            else "Niet opgeslagen. Controleer de invoer en je beheerrechten.",
        )
    } finally {
        saving(false)
    }
}
