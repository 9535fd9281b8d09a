package nl.melvinor.app

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.Locale
import nl.melvinor.app.data.network.ApiClient
import nl.melvinor.stub.ApiStub
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OperationsHomeScreenTest {
    @get:Rule val composeRule = createComposeRule()
    private val stub = ApiStub.start(0).also { System.setProperty("melvinor.api.base", it.baseUrl()) }
    private val locale = Locale.getDefault()

    @After fun tearDown() { stub.stop(); Locale.setDefault(locale) }

    // P1: the planner's home shows today's overview and a live card per technician, with the
    // coordinates written the same on a Dutch phone.
    @Test fun showsTheDayAndLiveCards() {
        Locale.setDefault(Locale.forLanguageTag("nl-NL"))
        val now = OffsetDateTime.now().toString()
        stub.state().getJSONObject("route_days").getJSONObject("rd-2").put("last_location", JSONObject()
            .put("latitude", 52.37).put("longitude", 4.89).put("accuracy_m", 12)
            .put("captured_at", now).put("received_at", now))
        val token = ApiClient.login("planner@melvinor.test", "Welkom123!", null).token
        composeRule.setContent { OperationsHomeScreen(token, true) }
        composeRule.waitUntil(timeoutMillis = 10_000) { composeRule.onAllNodesWithText("Werkelijk: 52.37000, 4.89000").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("Planning vandaag").assertExists()
        composeRule.onNodeWithText("Sanne Bakker").assertExists()
        composeRule.onNodeWithText("Jan de Vries").assertExists()
        composeRule.onNodeWithText("Open meldingen").assertExists()
        composeRule.onNodeWithText(LocalDate.now(ApiStub.ZONE).toString()).assertExists()
    }
}
