package nl.melvinor.app

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.Locale
import nl.melvinor.app.data.network.ApiClient
import nl.melvinor.stub.ApiStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Operations home, live map, employee detail, against the API stand-in. */
@RunWith(AndroidJUnit4::class)
class PlannerOperationsTest {
    @get:Rule(order = 0) val api = ApiStubRule()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val locale = Locale.getDefault()

    @After fun restoreLocale() = Locale.setDefault(locale)

    private fun waitFor(text: String) = rule.waitUntil(timeoutMillis = 10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun login(email: String) = ApiClient.login(email, "Welkom123!", null).token

    // Sanne Bakker (rd-2, in progress) gets a fresh GPS fix at 52.37, 4.89.
    private fun fixOnTheRoad() {
        val now = OffsetDateTime.now().toString()
        api.stub.state().getJSONObject("route_days").getJSONObject("rd-2").put("last_location", JSONObject()
            .put("latitude", 52.37).put("longitude", 4.89).put("accuracy_m", 12).put("captured_at", now).put("received_at", now))
    }

    // The planner's home shows today's overview and a live card per technician, with the
    // coordinates written the same on a Dutch phone.
    @Test fun operationsHomeShowsTheDayAndLiveCards() {
        Locale.setDefault(Locale.forLanguageTag("nl-NL"))
        fixOnTheRoad()
        val token = login("planner@melvinor.test")
        rule.setContent { OperationsHomeScreen(token, true) }
        waitFor("Werkelijk: 52.37000, 4.89000")
        rule.onNodeWithText("Planning vandaag").assertExists()
        rule.onNodeWithText(LocalDate.now(ApiStub.ZONE).toString()).assertExists()
        rule.onNodeWithText("Open meldingen").assertExists()
        rule.onNodeWithText("Jan de Vries").assertExists()
        // Jan's route has not started: his next stop, and no arrival time yet; nothing reads "null".
        rule.onNodeWithText("Route: planned · P-2025-0101").assertExists()
        rule.onNodeWithText("Route: in_progress · —").assertExists()
        assertEquals(0, rule.onAllNodesWithText("null", substring = true).fetchSemanticsNodes().size)
        assertEquals(0, rule.onAllNodesWithText("± 0 min", substring = true).fetchSemanticsNodes().size)
    }

    // Jan starts his route and his phone posts a fix 25 km north of his first stop: his live card shows
    // the arrival the server computes from it (25 km at 50 km/h).
    @Test fun liveCardShowsTheArrivalComputedFromTheLastFix() {
        val monteur = login("monteur@melvinor.test")
        val device = ApiClient.registerDevice(monteur, "emp-1", "0123456789abcdef0123456789abcdef").getString("id")
        ApiClient.startRoute(monteur, "rd-1")
        ApiClient.postLocation(monteur, JSONObject().put("device_id", device).put("route_day_id", "rd-1").put("latitude", 52.3166).put("longitude", 5.1201)
            .put("captured_at", OffsetDateTime.now().toString()))
        val token = login("planner@melvinor.test")
        rule.setContent { OperationsHomeScreen(token, true) }
        waitFor("Route: in_progress · P-2025-0101")
        rule.onNodeWithText("Verwachte aankomst: ± 30 min").assertExists()
    }

    // The live map lists the fleet, opens a vehicle and a person, and a fresh-GPS request for
    // the technician on the road reaches the server.
    @Test fun liveMapListsFleetAndRequestsFreshGps() {
        fixOnTheRoad()
        val token = login("planner@melvinor.test")
        rule.setContent { FleetMapScreen(token) }
        waitFor("BUS-01 · Servicebus 1")
        rule.onNodeWithText("BUS-01 · Servicebus 1").performScrollTo().performClick()
        rule.onNodeWithText("Kenteken: VX-123-B").assertExists()
        rule.onNodeWithText("Monteur: Jan de Vries").assertExists()
        rule.onNodeWithText("Nauwkeurigheid: 15 meter").assertExists()
        rule.onNodeWithText("Terug naar overzicht").performScrollTo().performClick()
        rule.onNodeWithText("Sanne Bakker").performScrollTo().performClick()
        rule.onNodeWithText("GPS: 52.37, 4.89").assertExists()
        rule.onNodeWithText("Vers GPS aanvragen").performScrollTo().performClick()
        waitFor("Opdracht ontvangen. Het overzicht wordt bijgewerkt.")
        assertTrue("POST /mobile-api/api/v1/planner/gps-refresh/emp-2" in api.stub.requests())
    }

    // A workweek change is confirmed and saved; a vehicle change on a stale version shows the
    // saver's conflict message and changes nothing.
    @Test fun employeeDetailSavesAChangeAndShowsAConflict() {
        val token = login("eigenaar@melvinor.test")
        val employee = api.stub.state().getJSONObject("employees").getJSONObject("emp-1")
        rule.setContent { EmployeeDetailScreen(token, "emp-1") {} }
        waitFor("Jan de Vries")
        rule.onNodeWithText("Werkweek").performScrollTo().performClick()
        waitFor("Werkdag opslaan")
        rule.onNodeWithText("Za").performScrollTo().performClick()
        rule.onNodeWithText("Werkdag opslaan").performScrollTo().performClick()
        rule.onNodeWithText("Bevestigen").performScrollTo().performClick()
        waitFor("Opgeslagen. Het overzicht wordt bijgewerkt.")
        assertEquals(6, employee.getJSONArray("workweek").getJSONObject(5).getInt("weekday"))

        rule.onNodeWithText("Terug").performScrollTo()
        rule.onNodeWithText("Voertuig").performScrollTo().performClick()
        waitFor("Voertuig ontkoppelen")
        rule.onNodeWithText("Voertuig ontkoppelen").performScrollTo().performClick()
        employee.put("vehicle_version", 7)
        rule.onNodeWithText("Bevestigen").performScrollTo().performClick()
        waitFor("Niet opgeslagen. De toewijzing is gewijzigd")
        assertEquals("veh-1", employee.getString("vehicle_id"))
    }
}
