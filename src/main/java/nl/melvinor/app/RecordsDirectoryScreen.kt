/*
 * Shows a browse screen for one record kind. Filters are edited in a draft and checked before
 * being copied into the submitted filters. The submitted filters, sort, page and a reload counter
 * key a LaunchedEffect that fetches one JSON page from the browse endpoint on the IO dispatcher.
 * The response supplies the result cards, the paging buttons and, through its facets, the options
 * in each DirectoryChoice dialog. Picking a card stores the row as the selected record, and while
 * one is set the screen shows a detail view instead and returns early. Helpers parse dates, build
 * the request path and format timestamps in Amsterdam time.
 */
package nl.melvinor.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * STRICT resolution rejects impossible dates such as 31-02-2024 instead of adjusting them. The
 * pattern uses uuuu, the proleptic year, because under STRICT a yyyy year-of-era needs an era
 * field to resolve.
 */
val directoryDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-uuuu")
  .withResolverStyle(ResolverStyle.STRICT)

/**
 * Each pair holds the key sent as the sort parameter and the label shown in the Sorteren dialog.
 * The screen starts on the first key, "newest", and offers no blank option for sorting.
 */
private val directorySorts = listOf(
    "newest" to "Nieuwste datum eerst",
    "oldest" to "Oudste datum eerst",
    "capitals" to "Provinciehoofdsteden eerst",
    "province" to "Provincie en plaats A–Z",
    "city" to "Plaats A–Z",
    "category" to "Werkzaamhedencategorie A–Z",
    "service" to "Dienst A–Z",
    "status" to "Status A–Z",
    "customer" to "Klantnaam A–Z",
)

/**
 * The receiver is nullable so a missing optJSONArray result can be chained directly and gives an
 * empty list. Elements that are not objects are dropped, so [{...}, 5, {...}] yields two rows.
 */
internal fun JSONArray?.rows(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it) }
}
/**
 * A missing key gives an empty string, and the literal text "null" or a whitespace-only value is
 * also treated as absent. Other values are returned untrimmed.
 */
private fun JSONObject.text(key: String): String = optString(key).takeUnless {
    it.isBlank() || it == "null"
}.orEmpty()

/** Parses a DD-MM-JJJJ date, falling back to an ISO calendar date; blank input gives null. */
fun directoryDate(text: String): LocalDate? {
    // A value such as "05-03-2024" parses as 2024-03-05, and "2024-03-05" succeeds through the ISO
    // fallback. When both parses fail, the DateTimeParseException from the second one reaches the
    // caller.
    if (text.isBlank()) return null
    return try {
        LocalDate.parse(text.trim(), directoryDateFormat)
    } catch (_: DateTimeParseException) {
        LocalDate.parse(text.trim())
    }
}

/**
 * Every condition must hold: a query of at most 120 characters, counted before trimming, and each
 * given date in the years 2000 to 2100. The start date may not be after the end date, though equal
 * dates pass. An unparsable date gives false instead of throwing, and from 10-05-2024 until
 * 01-05-2024 is also false.
 */
fun validateDirectoryFilters(value: DirectoryFilters): Boolean = try {
    val from = directoryDate(value.from)
    val until = directoryDate(value.until)
    value.query.length <= 120 &&
            (from == null || from.year in 2000..2100) &&
            (until == null || until.year in 2000..2100) &&
            (from == null || until == null || !from.isAfter(until))
} catch (_: DateTimeParseException) {
    false
}

/**
 * Produces a relative path plus query string, not a full URL, with a fixed page size of 25. The
 * attention value is always appended, even when empty, while the other filters are added only when
 * non-blank. The query is trimmed and dates are re-sent in ISO form, so a from of "05-03-2024"
 * becomes starts_on=2024-03-05.
 */
fun directoryPath(kind: String, value: DirectoryFilters, sort: String, page: Int): String {
    val params = Uri.Builder().path("/api/v1/console/browse/$kind")
        .appendQueryParameter("page", page.toString())
        .appendQueryParameter("page_size", "25")
        .appendQueryParameter("sort", sort)
        .appendQueryParameter("attention", value.attention)
    listOf(
        "q" to value.query.trim(),
        "status" to value.status,
        "city" to value.city,
        "province" to value.province,
        "category" to value.category,
        "service" to value.service,
        "source" to value.source,
        "employee_id" to value.employee,
        "starts_on" to directoryDate(value.from)?.toString().orEmpty(),
        "ends_on" to directoryDate(value.until)?.toString().orEmpty(),
    ).forEach { (key, item) -> if (item.isNotBlank()) params.appendQueryParameter(key, item) }
    // The capitals flag is sent only when set, and false is omitted entirely.
    if (value.capitals) params.appendQueryParameter("capitals_only", "true")
    return params.build().toString()
}

/**
 * Converts an ISO offset timestamp to Amsterdam wall time, so "2024-03-05T09:30:00Z" becomes
 * "05-03-2024 10:30" at the winter offset of +1. Blank or malformed input yields the fallback
 * text.
 */
fun directoryTime(value: String): String = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.of("Europe/Amsterdam"))
        .format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"))
}.getOrDefault("Datum onbekend")

/**
 * Searchable, paginated overview of leads, planning or projects, with a detail view for the
 * selected record.
 */
@Composable
fun RecordsDirectoryScreen(
    token: String,
    kind: String,
    onBack: () -> Unit,
    initialFilters: DirectoryFilters = DirectoryFilters(),
) {
    // Any kind other than planning or projects is handled as leads for titles, labels and the
    // detail target.
    val planning = kind == "planning"
    val projects = kind == "projects"
    // Uses the Amsterdam zone so the "Alleen vandaag" button fills in the local date.
    val today = LocalDate.now(ZoneId.of("Europe/Amsterdam"))
    // Edited filters are kept apart from the applied ones that drive the request.
    var draft by remember(kind, initialFilters) { mutableStateOf(initialFilters) }
    var submitted by remember(kind, initialFilters) { mutableStateOf(initialFilters) }
    // State keyed on kind is reset when the kind changes: sort, page, response and selection. The
    // filters also reset when initialFilters changes. The reload counter, loading, error and panel
    // visibility survive a kind change.
    var sort by remember(kind) { mutableStateOf("newest") }
    var page by remember(kind) { mutableIntStateOf(1) }
    // The counter only restarts the fetch effect. Incrementing it reloads even when filters, sort
    // and page are unchanged, for example on "Opnieuw" or when identical filters are applied
    // again.
    var reloadKey by remember { mutableIntStateOf(0) }
    var filtersVisible by remember { mutableStateOf(false) }
    var response by remember(kind) { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var filterMessage by remember { mutableStateOf<String?>(null) }
    var selected by remember(kind) { mutableStateOf<JSONObject?>(null) }

    // A planning record opens in two stages, a summary with this flag false and then a full-screen
    // project view with it true.
    var planningDetailExpanded by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // While a record is selected, the early returns keep the list, its BackHandler and the fetch
    // effect out of composition, so the running effect is cancelled. Returning to the list starts
    // the fetch again. The list state and response are remembered above this point, so they
    // survive the detour.
    selected?.let { item ->
        if (planning && !planningDetailExpanded) {
            // Only this handler is composed here, so system back clears the selection instead of
            // leaving the screen.
            BackHandler { selected = null }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                TextButton(onClick = { selected = null }) { Text("Terug naar Afspraken") }
                Text(item.text("project_number"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                DirectoryRecordContent(item, planning = true)
                Button(onClick = { planningDetailExpanded = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Werkbon op volledig scherm")
                }
            }
            return
        }
        // Projects open on their project_id, and back clears the selection. Planning rows open
        // their project_id as a project, and back only collapses to the summary while keeping the
        // selection. Leads open on their id, and back clears the selection.
        if (projects) {
            OperationsBrowseScreen(
                token = token,
                kind = "projects",
                identifier = item.text("project_id"),
                onBack = { selected = null },
            )
        } else OperationsBrowseScreen(
            token = token,
            kind = if (planning) "projects" else "leads",
            identifier = if (planning) item.text("project_id") else item.text("id"),
            onBack = { if (planning) planningDetailExpanded = false else selected = null },
        )
        return
    }

    BackHandler(onBack = onBack)
    // A change to any key cancels the running request and starts a new one. The previous response
    // stays in place until a new one replaces it.
    LaunchedEffect(token, kind, submitted, sort, page, reloadKey) {
        loading = true
        error = null
        try {
            // Network I/O runs off the main thread.
            response = withContext(Dispatchers.IO) { operationsBrowseRequest(directoryPath(kind, submitted, sort, page), token) }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that a superseded or abandoned request is not shown as a
            // connection error.
            throw exception
        } catch (exception: ApiClient.ApiHttpException) {
            // Only HTTP status codes get specific messages, and 422 points the user at the query
            // and dates.
            error = when (exception.statusCode) {
                401 -> "Je sessie is verlopen. Log opnieuw in."
                403 -> "Je hebt geen toegang tot dit volledige overzicht."
                422 -> "Controleer je zoekterm, filters en datums."
                else -> "Het overzicht kon niet worden geladen. Probeer opnieuw."
            }
        } catch (_: Exception) {
            // Any other exception is reported with the offline message.
            error = "Geen verbinding. Probeer opnieuw zodra je online bent."
        } finally {
            // Runs on success, failure and cancellation alike. A restarted effect sets loading
            // back to true at its start.
            loading = false
        }
    }

    // Validates the edited filters and, when valid, submits them starting from the first page.
    fun apply() {
        // Invalid drafts leave the submitted filters untouched and only show the message. On
        // success the page returns to 1 and the counter is bumped, so a refetch happens even when
        // the draft equals the current filters.
        if (!validateDirectoryFilters(draft)) {
            filterMessage = "Gebruik geldige datums (DD-MM-JJJJ), met de begindatum vóór de einddatum."
        } else {
            filterMessage = null
            submitted = draft
            page = 1
            reloadKey++
        }
    }

    // Before the first response arrives, facets is null and every filter dialog has an empty
    // option list.
    val facets = response?.optJSONObject("facets")
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 12.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Terug") }
                Text(
                    if (planning) "Afspraken" else if (projects) "Projecten" else "Aanvragen",
                    style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                )
                // Typing changes only the draft; the search runs through the keyboard Search
                // action or the apply buttons.
                OutlinedTextField(
                    draft.query,
                    { draft = draft.copy(query = it) },
                    label = { Text("Zoeken") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { apply() }),
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    OutlinedButton({ apply() }, enabled = !loading, modifier = Modifier.weight(1f)) { Text("Toepassen") }
                    // Resets the draft to defaults and submits it at once, so clearing does not
                    // need a separate apply.
                    OutlinedButton(
                        { draft = DirectoryFilters(); apply() }, enabled = !loading, modifier = Modifier.weight(1f),
                    ) { Text("Wissen") }
                }
                OutlinedButton(onClick = { filtersVisible = !filtersVisible }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (filtersVisible) "Filters verbergen" else "Filters tonen")
                }
            }
        }
        // The panel exists only while visible, but the draft is screen state and keeps its edits
        // when the panel is hidden.
        if (filtersVisible) item {
            val dateLabel = if (planning) "Afspraak" else if (projects) "Aangemaakt" else "Ontvangen"
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each choice lists the values from the matching facet, and a selection changes
                // only the draft until it is applied.
                DirectoryChoice("Status", draft.status, directoryOptions(facets, "status")) { draft = draft.copy(status = it) }
                DirectoryChoice("Provincie", draft.province, directoryOptions(facets, "province")) { draft = draft.copy(province = it) }
                DirectoryChoice("Plaats", draft.city, directoryOptions(facets, "city")) { draft = draft.copy(city = it) }
                DirectoryChoice("Werkzaamhedencategorie", draft.category, directoryOptions(facets, "category")) { draft = draft.copy(category = it) }
                DirectoryChoice("Dienst", draft.service, directoryOptions(facets, "service")) { draft = draft.copy(service = it) }
                DirectoryChoice("Bron", draft.source, directoryOptions(facets, "source")) { draft = draft.copy(source = it) }
                DirectoryChoice("Monteur", draft.employee, directoryOptions(facets, "employee")) { draft = draft.copy(employee = it) }
                DirectoryChoice("Aandacht", draft.attention, directoryOptions(facets, "attention")) { draft = draft.copy(attention = it) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(draft.capitals, { draft = draft.copy(capitals = it) })
                    Text("Alleen provinciehoofdsteden")
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    OutlinedTextField(
                        draft.from, { draft = draft.copy(from = it) },
                        label = { Text("$dateLabel vanaf") }, placeholder = { Text("DD-MM-JJJJ") },
                        singleLine = true, modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        draft.until, { draft = draft.copy(until = it) },
                        label = { Text("$dateLabel tot en met") }, placeholder = { Text("DD-MM-JJJJ") },
                        singleLine = true, modifier = Modifier.weight(1f),
                    )
                }
                // Sets both bounds to today, giving a one-day range such as 05-03-2024 to
                // 05-03-2024, which still needs applying.
                OutlinedButton(
                    onClick = { today.format(directoryDateFormat).let { draft = draft.copy(from = it, until = it) } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Alleen vandaag") }
                Button(onClick = { apply() }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("Filters toepassen") }
            }
        }
        item {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Sorting bypasses the draft: a new key resets the page to 1 and, being an effect
                // key, refetches immediately. The false argument hides the "Alles" entry.
                DirectoryChoice("Sorteren", sort, directorySorts, false) { sort = it; page = 1 }
                filterMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The delegated var is copied to a local so the null check smart-casts for the
                // Text below.
                val message = error
                if (loading) {
                    Text("Overzicht wordt geladen…", color = MaterialTheme.colorScheme.outline)
                } else if (message != null) {
                    Text(message, color = MaterialTheme.colorScheme.error)
                    OutlinedButton(onClick = { reloadKey++ }, modifier = Modifier.fillMaxWidth()) { Text("Opnieuw") }
                } else {
                    // A response without total_items shows 0 through optInt, and the elvis also
                    // covers the case of no response.
                    Text("${response?.optInt("total_items") ?: 0} resultaten", color = MaterialTheme.colorScheme.outline)
                }
            }
        }
        // Result rows and paging appear only after a successful load, so an error hides any rows
        // from an older response.
        if (!loading && error == null) {
            val rows = response?.optJSONArray("items").rows()
            // Items are keyed by the record id so Compose tracks each card by record rather than
            // by position.
            items(rows, key = { it.text("id") }) { row ->
                Card(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        DirectoryRecordContent(row, planning, projects)
                        OutlinedButton(
                            onClick = { selected = row },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(if (planning || projects) "Details en project openen" else "Werkbon openen") }
                    }
                }
            }
            item {
                // optInt returns 0 for a missing total_pages, so the elvis only matters when there
                // is no response. The buttons take their enabled state from the server's
                // has_previous and has_next flags rather than from the local page number. Changing
                // the page refetches through the effect, and the scroll to the top is launched
                // because it suspends.
                if ((response?.optInt("total_pages") ?: 1) > 1) {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Button(
                            { page -= 1; coroutineScope.launch { listState.animateScrollToItem(0) } },
                            enabled = response?.optBoolean("has_previous") == true, modifier = Modifier.weight(1f),
                        ) { Text("Vorige") }
                        Button(
                            { page += 1; coroutineScope.launch { listState.animateScrollToItem(0) } },
                            enabled = response?.optBoolean("has_next") == true, modifier = Modifier.weight(1f),
                        ) { Text("Volgende") }
                    }
                }
            }
        }
    }
}

/**
 * Each facet entry maps its value to a label, with a count suffix when a count is present. Status
 * labels come from statusLabel, and other labels fall back to the value when blank. The suffix
 * binds to the whole label, so {"value":"Utrecht","label":"","count":4} gives ("Utrecht", "Utrecht
 * (4)").
 */
fun directoryOptions(facets: JSONObject?, key: String): List<Pair<String, String>> = facets?.optJSONArray(key).rows().map { it.text("value") to (if (key == "status") statusLabel(it.text("value")) else it.text("label").ifBlank { it.text("value") }) + if (it.has("count")) " (${it.optInt("count")})" else "" }

/**
 * Draws the body of a result card and the planning summary, headed by the project number for
 * planning and projects or the customer name for leads. Blank address parts are dropped before
 * joining, so a missing postal code leaves "Utrecht · Utrecht". The date label depends on the
 * kind. Planning and projects add customer, technician and confirmation lines. Leads show a
 * warning only when their notification status is failed.
 */
@Composable
fun DirectoryRecordContent(item: JSONObject, planning: Boolean, projects: Boolean = false) {
    Text(
        if (planning || projects) item.text("project_number") else item.text("name"),
        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
    )
    Text(item.text("service"), fontWeight = FontWeight.Bold)
    val address = listOf(item.text("postal_code"), item.text("city"), item.text("province")).filter { it.isNotBlank() }.joinToString(" · ")
    Text(address)
    Text("${if (planning) "Afspraak: " else if (projects) "Aangemaakt: " else "Ontvangen: "}${directoryTime(item.text("event_at"))}")
    Text("Status: ${statusLabel(item.text("status"))}")
    if (planning || projects) {
        Text("Klant: ${item.text("name").ifBlank { "Niet gekoppeld" }}")
        Text("Monteur: ${item.text("employee_names").ifBlank { "Nog niet toegewezen" }}")
        if (item.optBoolean("customer_confirmed")) Text("Door klant bevestigd", color = MaterialTheme.colorScheme.primary)
    } else if (item.text("notification_status") == "failed") {
        Text("E-mailmelding mislukt; aanvraag is wel opgeslagen.", color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Shows a button labelled with the current choice and opens a searchable dialog of options. The
 * value is the option key; picking "Alles" reports an empty string, and each pick closes the
 * dialog.
 */
@Composable
fun DirectoryChoice(
    label: String, value: String, options: List<Pair<String, String>>,
    allowAll: Boolean = true, onSelect: (String) -> Unit,
) {
    // Dialog state is remembered per DirectoryChoice call, so each filter keeps its own expanded
    // flag and search text.
    var expanded by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    // Clearing the search on every open means the full list is shown again each time.
    OutlinedButton(onClick = { search = ""; expanded = true }, modifier = Modifier.fillMaxWidth()) {
        // When the value is not among the options, for instance before the facets load, the raw
        // value is shown, and a blank value shows "Alles".
        Text("$label: ${options.firstOrNull { it.first == value }?.second ?: value.ifBlank { "Alles" }}")
    }
    // Only the options whose label matches the search text are listed.
    if (expanded) AlertDialog(
        onDismissRequest = { expanded = false },
        title = { Text(label) },
        text = {
            Column {
                OutlinedTextField(
                    value = search, onValueChange = { search = it }, singleLine = true,
                    label = { Text("Zoeken") }, modifier = Modifier.fillMaxWidth(),
                )
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    if (allowAll) item {
                        DropdownMenuItem(
                            text = { Text("Alles") },
                            onClick = { onSelect(""); expanded = false },
                        )
                    }
                    // Matching is case-insensitive against the displayed label, count suffix
                    // included, and an empty search keeps every option.
                    val filteredOptions = options.filter { (_, text) ->
                        text.contains(search, ignoreCase = true)
                    }
                    items(filteredOptions, key = { it.first }) { (optionValue, text) ->
                        DropdownMenuItem(
                            text = { Text(text) },
                            onClick = { onSelect(optionValue); expanded = false },
                            trailingIcon = { if (optionValue == value) Text("✓") },
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { expanded = false }) { Text("Sluiten") } },
    )
}
