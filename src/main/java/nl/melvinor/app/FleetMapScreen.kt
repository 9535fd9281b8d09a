/*
 * Shows a live fleet overview: an outline map of the Netherlands with technician dots, a refresh
 * control, and searchable vehicle and technician lists that open a detail card. FleetMapScreen
 * starts three independent effects for permissions, the map outline and the fleet snapshot, then
 * rebuilds the people and vehicle rows from the fleet JSON on every recomposition. Tapping a dot
 * or a card stores a (kind, row) pair; the detail card reads that row and, depending on the
 * permission set, offers a GPS refresh request or opens management and employee sub-pages. Those
 * sub-pages replace the whole screen and bump the refresh counter when closed, so the snapshot
 * reloads. NetherlandsMap uses netherlandsMapProject both to draw and to hit-test, so taps and
 * dots land on the same pixels.
 */
package nl.melvinor.app

import android.graphics.Paint
import android.graphics.Typeface
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * True only when the instant lies 0 to 300 seconds before now, inclusive. An unparsable or empty
 * value throws inside runCatching and gives false, and a future timestamp gives negative seconds
 * and is rejected too. Example: captured 12:00:00Z with now 12:04:59Z gives 299 and passes; with
 * now 12:05:01Z it gives 301 and fails.
 */
fun gpsRecent(captured: String, now: Instant): Boolean = runCatching {
    val seconds = Duration.between(Instant.parse(captured), now).seconds
    seconds in 0..300
}.getOrDefault(false)

/**
 * Converts an ISO-8601 instant to Amsterdam local day-month and time. Any parse failure, including
 * a missing field read through optString, falls back to the not-available text instead of
 * throwing.
 */
private fun mapTime(value: String): String = runCatching {
    Instant.parse(value).atZone(ZoneId.of("Europe/Amsterdam"))
        .format(DateTimeFormatter.ofPattern("dd-MM HH:mm:ss"))
}.getOrDefault("Niet beschikbaar")

/**
 * optDouble yields NaN for a missing or non-numeric field, so the NaN checks drop rows without
 * coordinates, and the ranges drop impossible values. This window is wider than the map's own, so
 * a row can pass here and still not be drawn.
 */
private fun hasPosition(row: JSONObject): Boolean {
    val latitude = row.optDouble("actual_latitude")
    val longitude = row.optDouble("actual_longitude")
    return !latitude.isInfinite() && !latitude.isNaN() && latitude in -90.0..90.0 &&
        !longitude.isInfinite() && !longitude.isNaN() && longitude in -180.0..180.0
}

/**
 * Any code not listed here, including a missing field, falls through to the unknown label.
 */
fun connectivityLabel(value: String): String = when (value) {
    "online" -> "Online"
    "stale" -> "Verbinding verouderd"
    "offline" -> "Offline"
    "no_device" -> "Geen actief toestel"
    else -> "Onbekend"
}

/**
 * Unlisted or missing codes fall to the no-GPS label rather than an unknown label.
 */
fun gpsQualityLabel(value: String): String = when (value) {
    "good" -> "Goed"
    "usable" -> "Bruikbaar"
    "poor" -> "Onvoldoende nauwkeurig"
    "unknown_accuracy" -> "Nauwkeurigheid onbekend"
    "stale" -> "GPS verouderd"
    "historical" -> "Historisch; route niet actief"
    else -> "Geen GPS beschikbaar"
}

/**
 * Unlisted or missing codes fall to the unknown label.
 */
fun vehicleOperationalLabel(value: String): String = when (value) {
    "available" -> "Beschikbaar"
    "maintenance" -> "Onderhoud"
    "breakdown" -> "Pech"
    "out_of_service" -> "Buiten dienst"
    "unavailable" -> "Niet beschikbaar"
    else -> "Onbekend"
}

/**
 * The token is passed to every network call and keys the permission and fleet effects, so a
 * different token reloads both.
 */
@Composable
fun FleetMapScreen(token: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each ring is a closed polygon of (longitude, latitude) pairs; while empty, the map shows
    // only cities and dots.
    var rings by remember { mutableStateOf<List<List<Pair<Double, Double>>>>(emptyList()) }
    // Never cleared on failure, so the last successful snapshot stays on screen after a failed
    // refresh.
    var fleet by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var mapError by remember { mutableStateOf(false) }
    var fleetError by remember { mutableStateOf(false) }
    // The fleet effect is keyed on this counter, so each increment triggers exactly one reload.
    var refresh by remember { mutableIntStateOf(0) }
    // The first element is "vehicle" or "person"; while non-null, the detail card replaces the
    // search and lists, and the back handler is active.
    var selected by remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    var search by remember { mutableStateOf("") }
    // Holds the employee id of the GPS request in flight; while set, the request button is
    // disabled, so only one request runs at a time.
    var gpsRequest by remember { mutableStateOf<String?>(null) }
    var gpsMessage by remember { mutableStateOf<String?>(null) }
    // Keyed on token so a new token starts from no permissions until its own lookup finishes.
    var rights by remember(token) { mutableStateOf(emptySet<String>()) }
    // Selects the ResourceManagementScreen mode; managementVehicle carries the vehicle id, or null
    // for the list and new-vehicle modes.
    var managementPage by remember { mutableStateOf<String?>(null) }
    var managementVehicle by remember { mutableStateOf<String?>(null) }
    var employeePage by remember { mutableStateOf<String?>(null) }
    // Back closes the detail card and returns to the lists; with no selection, the system back
    // behaviour applies.
    BackHandler(enabled = selected != null) { selected = null }
    LaunchedEffect(token) {
        try {
            // A missing permissions array becomes an empty array, so every permission-gated button
            // stays hidden.
            val allowed = withContext(Dispatchers.IO) { fleetMapMe(token) }
                .optJSONArray("permissions") ?: JSONArray()
            rights = buildSet { repeat(allowed.length()) { add(allowed.optString(it)) } }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Any failure leaves no permissions, hiding all gated actions rather than guessing.
            rights = emptySet()
        }
    }

    LaunchedEffect(Unit) {
        try {
            // Runs once for the screen's lifetime; a failure only sets mapError, and the lists
            // still work.
            rings = withContext(Dispatchers.IO) { loadNetherlandsRings(context) }
        } catch (_: Exception) {
            mapError = true
        }
    }

    LaunchedEffect(token, refresh) {
        // Loading also disables the refresh button, so a second reload cannot be started from it
        // until finally clears the flag.
        loading = true
        fleetError = false
        try {
            // On failure fleet keeps its previous value, which matches the error text saying the
            // shown data is from the last successful fetch.
            fleet = withContext(Dispatchers.IO) { fleetPlanningFleet(token) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            fleetError = true
        } finally {
            loading = false
        }
    }

    // An open sub-page replaces the overview until it is closed.
    managementPage?.let { page ->
        ResourceManagementScreen(
            token,
            page,
            managementVehicle,
            {
                // Closing keeps the current selection, so the same detail card reappears with
                // refreshed data.
                managementPage = null
                refresh++
            },
            {
                // This callback also clears the selection, returning straight to the lists.
                managementPage = null
                selected = null
                refresh++
            },
        )
        // The early return skips the overview, but the effects above stay composed, so the reload
        // triggered on close still runs.
        return
    }
    employeePage?.let { employee ->
        EmployeeDetailScreen(token, employee) {
            // Closing the employee page drops the selection and reloads the snapshot.
            employeePage = null
            selected = null
            refresh++
        }
        return
    }

    // Missing arrays or non-object entries are dropped, giving empty lists before the first load
    // or after an empty response.
    val people = fleet?.optJSONArray("people")?.let { rows ->
        (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
    } ?: emptyList()
    val vehicles = fleet?.optJSONArray("vehicles")?.let { rows ->
        (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
    } ?: emptyList()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Live · Nederland", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text("Overzichtskaart met laatst ontvangen monteurposities. Tik op een punt of kaart voor details.")
        // Only people with valid coordinates reach the map; a tap selects that person's row for
        // the detail card.
        NetherlandsMap(rings, people.filter(::hasPosition)) { selected = "person" to it }
        Text("Kaart: Natural Earth · overzicht zonder straatniveau", style = MaterialTheme.typography.bodySmall)
        if (mapError) Text("De basiskaart kon niet worden geladen. De lijst blijft beschikbaar.")
        // Refreshing also closes any open card so the lists show the new snapshot.
        Button(
            { selected = null; refresh++ },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
        ) { Text(if (loading) "Laden…" else "Overzicht vernieuwen") }
        if (fleetError) {
            Text("Vernieuwen mislukt. Eventueel getoonde gegevens komen uit de vorige geslaagde opvraag.")
        }
        fleet?.let { Text("Opgehaald: ${mapTime(it.optString("generated_at"))}", style = MaterialTheme.typography.bodySmall) }
        Text(
            "Overzicht vernieuwen leest de opgeslagen status. Open een actieve monteur of wagen om één nieuwe GPS/ETA-meting aan te vragen.",
            style = MaterialTheme.typography.bodySmall,
        )

        selected?.let { (kind, row) ->
            TextButton({ selected = null }) { Text("Terug naar overzicht") }
            // A vehicle row nests its technician location under "location", while a person row is
            // its own location, so the block below reads the same fields for both; a vehicle
            // without it gives null.
            val location = if (kind == "vehicle") row.optJSONObject("location") else row
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        if (kind == "vehicle") row.optString("name") else row.optString("display_name"),
                        fontWeight = FontWeight.Bold,
                    )
                    if (kind == "vehicle") {
                        // Blank text and the literal text "null" are both treated as an absent
                        // registration.
                        Text("Kenteken: ${row.optString("registration").takeIf { it.isNotBlank() && it != "null" } ?: "Niet geregistreerd"}")
                        Text("Voertuigstatus: ${vehicleOperationalLabel(row.optString("operational_status"))}")
                        Text("Bereikbaarheid: ${connectivityLabel(row.optString("connection_status"))}")
                        Text("GPS-kwaliteit: ${gpsQualityLabel(row.optString("gps_quality"))}")
                        // Both buttons pass the vehicle id and differ only in the management mode
                        // they open.
                        if ("inventory.read" in rights) {
                            val identifier = row.optString("id")
                            OutlinedButton(
                                { managementVehicle = identifier; managementPage = "vehicles" },
                            ) { Text("Administratie wagen") }
                            OutlinedButton(
                                { managementVehicle = identifier; managementPage = "inventory" },
                            ) { Text("Inventaris wagen") }
                        }
                        if (row.optBoolean("assignment_conflict")) {
                            Text("Meerdere routetoewijzingen: controleer de planning. Er wordt geen voertuigpositie gekozen.")
                        }
                    }
                    // For a person, location is the row itself, so this branch only applies to
                    // vehicles without a linked location.
                    if (location == null) {
                        Text("Geen gekoppelde actuele route of locatie beschikbaar.")
                    } else {
                        Text("Monteur: ${location.optString("display_name")}")
                        Text("Bereikbaarheid: ${connectivityLabel(location.optString("device_connectivity"))}")
                        Text("GPS-kwaliteit: ${gpsQualityLabel(location.optString("gps_quality"))}")
                        val employeeIdentifier = location.optString("employee_id")
                        // The GPS button needs planning.manage, an in-progress route and an
                        // employee id that is neither blank nor the text "null".
                        if (
                            "planning.manage" in rights &&
                            location.optString("route_status") == "in_progress" &&
                            employeeIdentifier.isNotBlank() &&
                            employeeIdentifier != "null"
                        ) {
                            OutlinedButton(
                                {
                                    // Setting this before launching disables the button right
                                    // away, before the network call begins.
                                    gpsRequest = employeeIdentifier
                                    gpsMessage = "Nieuwe GPS/ETA wordt aangevraagd…"
                                    // Runs in the screen's scope, so the request continues even if
                                    // the card is closed meanwhile.
                                    scope.launch {
                                        try {
                                            withContext(Dispatchers.IO) { fetchGpsRefresh(token, employeeIdentifier) }
                                            gpsMessage = "Opdracht ontvangen. Het overzicht wordt bijgewerkt."
                                            // Reloads the snapshot so the new position, once the
                                            // server has it, replaces the old one.
                                            refresh++
                                        } catch (cancelled: CancellationException) {
                                            throw cancelled
                                        } catch (_: Exception) {
                                            gpsMessage = "Aanvragen mislukt. Controleer verbinding of rechten."
                                        } finally {
                                            // Cleared in finally so the button re-enables after
                                            // success, failure or cancellation.
                                            gpsRequest = null
                                        }
                                    }
                                },
                                enabled = gpsRequest == null,
                            ) { Text(if (gpsRequest == employeeIdentifier) "Bezig…" else "Vers GPS aanvragen") }
                            // A single message is kept for the whole screen, so it shows under any
                            // technician card with an active route.
                            gpsMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                        PlanningProgress(location)
                        if (
                            "employees.read" in rights &&
                            employeeIdentifier.isNotBlank() &&
                            employeeIdentifier != "null"
                        ) {
                            // Opens the employee sub-page, which replaces the screen until closed.
                            OutlinedButton(
                                { employeePage = employeeIdentifier },
                            ) { Text("Administratie monteur") }
                        }
                        Text("Locatiebron: monteurtelefoon bij de gekoppelde route")
                        // Coordinates and times are shown only when hasPosition accepts the row;
                        // otherwise just the unknown text appears.
                        if (hasPosition(location)) {
                            Text("GPS: ${location.optDouble("actual_latitude")}, ${location.optDouble("actual_longitude")}")
                            Text("Gemeten: ${mapTime(location.optString("gps_captured_at"))}")
                            Text("Ontvangen: ${mapTime(location.optString("gps_received_at"))}")
                            Text("Nauwkeurigheid: ${location.optString("accuracy_m")} meter")
                            Text("GPS-adres: nog niet beschikbaar")
                        } else {
                            Text("Locatie onbekend")
                        }
                        // A blank or "null" project number gives null, orEmpty turns it into empty
                        // text and ifEmpty substitutes the no-next-job message; otherwise number,
                        // title and city are joined with dots.
                        Text(
                            "Bestemming: " + location.optString("project_number")
                                .takeIf { it.isNotBlank() && it != "null" }
                                ?.let { "$it · ${location.optString("title")} · ${location.optString("city")}" }
                                .orEmpty()
                                .ifEmpty { "Geen volgende klus beschikbaar" },
                        )
                        val captured = location.optString("gps_captured_at")
                        // The ETA is trusted only if both the GPS capture and the ETA computation
                        // are at most 300 seconds old, the server marks it reliable and
                        // eta_seconds is present. Arrival is eta_computed_at plus eta_seconds; for
                        // example 10:00:00Z plus 900 seconds shows as 10:15:00Z converted to
                        // Amsterdam time.
                        val reliable = gpsRecent(captured, Instant.now()) &&
                            gpsRecent(location.optString("eta_computed_at"), Instant.now()) &&
                            location.optString("eta_status") == "reliable" &&
                            !location.isNull("eta_seconds")
                        // getString and getLong depend on the checks above having parsed
                        // eta_computed_at and found eta_seconds.
                        Text(
                            if (reliable) {
                                "Verwachte aankomst: ${mapTime(Instant.parse(location.getString("eta_computed_at")).plusSeconds(location.getLong("eta_seconds")).toString())}"
                            } else {
                                "Verwachte aankomst: niet betrouwbaar beschikbaar"
                            },
                        )
                    }
                }
            }
        } ?: run {
            // The search text filters both lists below and is kept when a card opens and closes.
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Zoek voertuig of monteur") },
                singleLine = true,
            )
            Text("Voertuigen (${vehicles.size})", fontWeight = FontWeight.Bold)
            // The empty-state text appears only after a load that finished without error, not
            // while loading or after a failure.
            if (!loading && !fleetError && vehicles.isEmpty()) {
                Text("Nog geen voertuigen geregistreerd.")
                if ("inventory.manage" in rights) {
                    Button(
                        {
                            managementVehicle = null
                            managementPage = "vehicle_new"
                        },
                    ) { Text("Voertuig toevoegen") }
                }
            }
            if ("inventory.read" in rights) {
                OutlinedButton(
                    {
                        managementVehicle = null
                        managementPage = "vehicles"
                    },
                ) { Text("Beheer voertuigen openen") }
            }
            // Matching ignores case and checks name, code or registration; an empty search keeps
            // every vehicle.
            vehicles
                .filter {
                    it.optString("name").contains(search, true) ||
                        it.optString("code").contains(search, true) ||
                        it.optString("registration").contains(search, true)
                }
                .forEach {
                    val statusLabel = vehicleOperationalLabel(it.optString("operational_status"))
                    val connectionLabel = connectivityLabel(it.optString("connection_status"))
                    val gpsLabel = gpsQualityLabel(it.optString("gps_quality"))
                    WorkspaceCard(
                        "${it.optString("code")} · ${it.optString("name")}",
                        "$statusLabel · $connectionLabel · GPS $gpsLabel",
                    ) { selected = "vehicle" to it }
                }
            // The count shows all technicians, not only those matching the search; the same holds
            // for the vehicle count.
            Text("Monteurs (${people.size})", fontWeight = FontWeight.Bold)
            if (!loading && !fleetError && people.isEmpty()) Text("Geen monteurposities beschikbaar.")
            // Technicians are matched on display name only.
            people
                .filter { it.optString("display_name").contains(search, true) }
                .forEach {
                    val connectionLabel = connectivityLabel(it.optString("device_connectivity"))
                    val gpsLabel = gpsQualityLabel(it.optString("gps_quality"))
                    // The capture time is appended only for rows with valid coordinates.
                    val updated = if (hasPosition(it)) " · ${mapTime(it.optString("gps_captured_at"))}" else ""
                    WorkspaceCard(
                        it.optString("display_name"),
                        "$connectionLabel · GPS $gpsLabel$updated",
                    ) { selected = "person" to it }
                }
        }
    }
}

/**
 * Draws the outline, fixed city labels and technician dots, and maps a tap to the nearest dot.
 */
@Composable
private fun NetherlandsMap(
    rings: List<List<Pair<Double, Double>>>,
    people: List<JSONObject>,
    onSelect: (JSONObject) -> Unit,
) {
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(380.dp)
            .background(Color(0xFFE2EFF9))
            .pointerInput(people) {
                detectTapGestures { tap ->
                    people.filter {
                        it.optDouble("actual_longitude") in 3.0..7.9 &&
                            it.optDouble("actual_latitude") in 50.3..54.1
                    }.minByOrNull {
                        (netherlandsMapProject(
                            it.optDouble("actual_longitude"),
                            it.optDouble("actual_latitude"),
                            size.width.toFloat(),
                            size.height.toFloat(),
                        ) - tap).getDistance()
                    }?.takeIf {
                        (netherlandsMapProject(
                            it.optDouble("actual_longitude"),
                            it.optDouble("actual_latitude"),
                            size.width.toFloat(),
                            size.height.toFloat(),
                        ) - tap).getDistance() < 32.dp.toPx()
                    }?.let(onSelect)
                }
            },
    ) {
        // Each ring starts with moveTo, continues with lineTo and is closed, then filled white and
        // outlined.
        rings.forEach { ring ->
            val path = Path()
            ring.forEachIndexed { index, (longitude, latitude) ->
                val point = netherlandsMapProject(longitude, latitude, size.width, size.height)

                if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
            }
            path.close()
            drawPath(path, Color.White)
            drawPath(path, Color(0xFF53779E), style = Stroke(1.4f.dp.toPx()))
        }
        // Each entry holds a name, longitude, latitude and x and y label offsets in dp; a negative
        // x offset, such as Leeuwarden's -62, puts the label left of its dot.
        listOf(
            arrayOf<Any>("Groningen", 6.5677, 53.2194, 6.0, -5.0),
            arrayOf<Any>("Leeuwarden", 5.7999, 53.2012, -62.0, -8.0),
            arrayOf<Any>("Assen", 6.5620, 52.9928, 6.0, 7.0),
            arrayOf<Any>("Zwolle", 6.0944, 52.5168, 6.0, 0.0),
            arrayOf<Any>("Lelystad", 5.4714, 52.5185, -43.0, -9.0),
            arrayOf<Any>("Arnhem", 5.8987, 51.9851, 6.0, 6.0),
            arrayOf<Any>("Utrecht", 5.1214, 52.0907, -42.0, 10.0),
            arrayOf<Any>("Haarlem", 4.6462, 52.3874, -46.0, -8.0),
            arrayOf<Any>("Amsterdam", 4.9041, 52.3676, 5.0, -3.0),
            arrayOf<Any>("Den Haag", 4.3007, 52.0705, -47.0, 0.0),
            arrayOf<Any>("Middelburg", 3.6136, 51.4988, -32.0, 15.0),
            arrayOf<Any>("'s-Hertogenbosch", 5.3037, 51.6978, 5.0, 5.0),
            arrayOf<Any>("Maastricht", 5.6909, 50.8514, 6.0, 3.0),
        ).forEach { (name, longitude, latitude, xOffset, yOffset) ->
            val point = netherlandsMapProject(longitude as Double, latitude as Double, size.width, size.height)

            drawCircle(Color(0xFF103767), 2.5f.dp.toPx(), point)
            // A new Paint is built for each city on every draw pass.
            val cityPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = 10.dp.toPx()
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            // Offsets are scaled by density, and the label's x is clamped so the measured text
            // stays 3 dp inside both canvas edges.
            val cityX = (point.x + (xOffset as Double).toFloat() * density)
                .coerceIn(3.dp.toPx(), size.width - cityPaint.measureText(name as String) - 3.dp.toPx())
            val cityY = point.y + (yOffset as Double).toFloat() * density
            // Drawing the same text first as a thick white stroke and then as a dark fill leaves a
            // white halo that keeps labels readable over outlines.
            drawContext.canvas.nativeCanvas.apply {
                cityPaint.style = Paint.Style.STROKE
                cityPaint.strokeWidth = 3.dp.toPx()
                cityPaint.color = android.graphics.Color.WHITE
                drawText(name, cityX, cityY, cityPaint)
                cityPaint.style = Paint.Style.FILL
                cityPaint.color = android.graphics.Color.rgb(0x10, 0x37, 0x67)
                drawText(name, cityX, cityY, cityPaint)
            }
        }
        // Only people inside the map window are drawn, matching the tap filter, so every visible
        // dot can be selected.
        people.filter {
            it.optDouble("actual_longitude") in 3.0..7.9 &&
                it.optDouble("actual_latitude") in 50.3..54.1
        }.forEach {
            val point = netherlandsMapProject(
                it.optDouble("actual_longitude"), it.optDouble("actual_latitude"),
                size.width, size.height,
            )

            // A 9 dp white disc under the 6 dp orange dot keeps it visible on both land and water.
            drawCircle(Color.White, 9.dp.toPx(), point)
            drawCircle(Color(0xFFF47B20), 6.dp.toPx(), point)
        }
    }
}

/**
 * Maps the window of longitudes 3.0 to 7.9 and latitudes 50.3 to 54.1 to canvas pixels. The scale
 * fits a 3 by 3.8 unit box using the tighter dimension and centres it, latitude counts down from
 * 54.1 so north is up, and longitude is compressed by the .62 factor. Example: width 300 and
 * height 380 give scale 100; longitude 5.0 and latitude 52.2 land at x 124, y 190.
 */
private fun netherlandsMapProject(
    longitude: Double,
    latitude: Double,
    width: Float,
    height: Float,
): Offset {
    val scale = minOf(width / 3.0f, height / 3.8f)
    val centeredLongitude = longitude - 3.0
    val centeredLatitude = 54.1 - latitude

    return Offset(
        (width - 3 * scale) / 2 + (centeredLongitude * .62 * scale).toFloat(),
        (height - 3.8f * scale) / 2 + (centeredLatitude * scale).toFloat(),
    )
}
