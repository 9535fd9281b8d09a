/*
 * Robolectric Compose tests of the planner's workspace screens, run against one ApiStub that the
 * class starts once on a free port. Its base URL reaches the app through a system property. Every
 * test signs in as the same planner account and shares the stub's in-memory state, so changes one
 * test makes stay visible to later ones. Tests check results both on screen and in that state
 * through coll.
 */
package nl.melvinor.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import nl.melvinor.app.data.network.ApiClient
import nl.melvinor.stub.ApiStub
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WorkspaceToolsTest {
    @get:Rule val rule = createComposeRule()

    companion object {
        private lateinit var stub: ApiStub
        // Lazy, so the login happens on first use, after start() has pointed the app at the stub.
        // The token is then reused by every test in the class.
        private val token by lazy { ApiClient.login("planner@melvinor.test", "Welkom123!", null).token }

        @BeforeClass @JvmStatic fun start() {
            // Port 0 lets the system pick a free port, and baseUrl reports the port actually
            // bound.
            stub = ApiStub.start(0)
            System.setProperty("melvinor.api.base", stub.baseUrl())
        }

        @AfterClass @JvmStatic fun stop() = stub.stop()
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The scroll is attempted but a failure is ignored, since performScrollTo fails for nodes
     * outside a scrollable container. The click happens either way.
     */
    private fun click(text: String, index: Int = 0) =
        rule.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()

    private fun coll(name: String) = stub.state().getJSONObject(name)

    @Test fun plannerTasksCompleteACallbackAndReviewANotice() {
        rule.setContent { PlannerTaskScreen(token) }
        waitFor("Terugbellen (2)")
        click("Afgerond")
        waitFor("Terugbellen (1)")
        click("Markeren als beoordeeld")
        waitFor("Planning opnieuw beoordelen (0)")
        assertEquals("reviewed", coll("reanalysis").getJSONObject("ra-1").getString("status"))
        assertEquals(1, coll("callback_tasks").keys().asSequence().count { coll("callback_tasks").getJSONObject(it).getString("status") == "completed" })
    }

    @Test fun freeSlotsFindRankProposeExcludeAndCallBack() {
        rule.setContent { PlanningCandidateScreen(token) }
        // Only the second word of the phrase is typed into the search field.
        rule.onNodeWithText("Zoek opdracht").performTextReplacement("badkamer kraan".substringAfter(' '))
        click("Zoeken")
        waitFor("P-2025-0110 · Nieuwe badkamerkraan")
        click("P-2025-0110 · Nieuwe badkamerkraan")
        // Tomorrow is computed in Europe/Amsterdam, the stub's ZONE, so a run near midnight on a
        // machine in another zone still asks for the stub's next day.
        rule.onNodeWithText("Datum JJJJ-MM-DD").performTextReplacement(LocalDate.now(ZoneId.of("Europe/Amsterdam")).plusDays(1).toString())
        click("Zoek vrije momenten")
        waitFor("passende planningvoorstellen gevonden", substring = true)
        // Reads the number between "Score " and "/" from each result text; for example, "Score
        // 8.5/10" gives 8.5. There must be at least two proposals, listed from best to worst.
        val fits = rule.onAllNodesWithText("Score ", substring = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString().substringAfter("Score ").substringBefore("/").toDouble() }
        assertTrue(fits.size >= 2)
        assertEquals(fits.sortedDescending(), fits)

        click("Niet beschikbaar")
        rule.onNodeWithText("Reden (optioneel)").performTextReplacement("Klant werkt dan")
        click("Opslaan")
        // The stub's log must show two POSTs under /candidates/ before the stored unavailability
        // is counted, so the check does not run ahead of the request.
        rule.waitUntil(10_000) { stub.requests().count { it.startsWith("POST /mobile-api/candidates/") } == 2 }
        assertEquals(1, coll("customer_unavailability").length())

        waitFor("Later bellen")
        click("Later bellen")
        click("Opslaan")
        waitFor("Terugbeltaak toegevoegd", substring = true)
        assertEquals(3, coll("callback_tasks").length())

        click("Inplannen")
        waitFor("Afspraakvoorstel aangemaakt. Controleer hem in de centrale agenda.")
        // After scheduling there must be exactly one appointment for prj-5, and it must still be a
        // proposal.
        val proposed = coll("appointments").keys().asSequence().map { coll("appointments").getJSONObject(it) }.filter { it.getString("project_id") == "prj-5" }.toList()
        assertEquals(1, proposed.size)
        assertEquals("proposed", proposed[0].getString("status"))
    }

    @Test fun absenceIsAddedAndCleared() {
        rule.setContent { AbsenceCalendarScreen(token, "emp-1") {} }
        waitFor("Afwezigheid toevoegen")
        rule.onAllNodes(isSelectable())[1].performClick()
        click("Afwezigheid toevoegen")
        waitFor("Ziek · Jan de Vries")
        assertTrue(coll("absences").keys().asSequence().any { coll("absences").getJSONObject(it).optString("employee_id") == "emp-1" })
        click("Wissen")
        waitFor("Afwezigheid gewist.")
        assertFalse(coll("absences").keys().asSequence().any { coll("absences").getJSONObject(it).optString("employee_id") == "emp-1" })
    }

    @Test fun centralCalendarConfirmsAnAppointment() {
        rule.setContent { CentralCalendarScreen(token) }
        waitFor("13:45–15:30 · P-2025-0103", substring = true)
        waitFor("Bevestigen")
        click("Bevestigen")
        waitFor("Afspraak bevestigd.")
        assertEquals("confirmed", coll("appointments").getJSONObject("apt-3").getString("status"))
    }

    // The agenda opens on the route's date, as the planning hub hands it on (rd-1 moved to tomorrow).
    @Test fun dayRouteOpensWithLocalTimesAndHandsOnTheAgendaTarget() {
        val today = LocalDate.now(ZoneId.of("Europe/Amsterdam")).toString()
        val tomorrow = LocalDate.parse(today).plusDays(1).toString()
        coll("route_days").getJSONObject("rd-1").put("service_date", tomorrow)
        val calendar = mutableStateOf<Pair<String, String>?>(null)
        // The day-route screen shows until its Agenda action fills calendar with a date and
        // appointment id. The central calendar then replaces it, opened on that date.
        rule.setContent { calendar.value?.let { CentralCalendarScreen(token, it.first) } ?: DayRoutesScreen(token, calendar, mutableStateOf(null)) }
        waitFor("Jan de Vries", substring = true)
        rule.onAllNodes(hasText("Jan de Vries", substring = true))[0].performClick()
        waitFor("1. P-2025-0101")
        rule.onNodeWithText("08:00–10:30", substring = true).assertExists()
        click("Agenda")
        // The service date is restored before the assertions run, so a failing assertion does not
        // leave later tests in this class with a moved route.
        coll("route_days").getJSONObject("rd-1").put("service_date", today)
        assertEquals(tomorrow to "apt-1", calendar.value)
        waitFor("Centrale agenda")
        rule.onNodeWithText(tomorrow).assertExists()
    }

    @Test fun deviceCheckReachesTheApiThroughTheSetting() {
        rule.setContent { DeviceCheckScreen(token) }
        waitFor("✓ HTTPS API bereikbaar")
        rule.onNodeWithText(stub.baseUrl()).assertExists()
    }

    @Test fun candidateDurationAndDateChecksStopTheRequest() {
        val notice = mutableStateOf<String?>(null)
        val row = mutableStateOf<JSONObject?>(JSONObject().put("notification_id", 1))
        // Each call clears notice and runs loadSuggestions on an Unconfined scope, so validation
        // runs inline before the return. It then answers whatever notice that validation set.
        fun check(custom: Boolean, duration: String, note: String, date: String): String? {
            notice.value = null
            loadSuggestions(CoroutineScope(Dispatchers.Unconfined), row, notice, mutableStateOf(duration), mutableStateOf(custom), mutableStateOf(note),
                mutableStateOf(date), mutableStateOf(false), mutableStateOf(null), token)
            return notice.value
        }
        val duration = "Vul bij afwijkende klus een geschatte tijd tussen 15 en 960 minuten in."
        // 14 and 961 fall just outside the range of 15 to 960 minutes. A blank note fails only
        // once the duration 15 passes. "2030-1-7" lacks zero padding and is refused as a date.
        assertEquals(duration, check(true, "14", "x", "2030-01-07"))
        assertEquals(duration, check(true, "961", "x", "2030-01-07"))
        assertEquals("Omschrijf de afwijkende werkzaamheden.", check(true, "15", " ", "2030-01-07"))
        assertEquals("Gebruik een geldige startdatum (JJJJ-MM-DD).", check(false, "", "", "2030-1-7"))
    }

    @Test fun workspaceEntriesFollowTheRightsAndSettingsTheirRange() {
        assertEquals(listOf("leads", "statistics", "booking"), workspaceEntries("crm", setOf("leads.read", "planning.read")).map { it.id })
        assertEquals(
            listOf("central_calendar", "routes", "incidents", "booking", "device_check", "candidate_planner", "planner_tasks", "absence", "absence_inbox", "reporting"),
            workspaceEntries("planning", setOf("planning.read", "planning.manage")).map { it.id },
        )
        // With planning.read plus inventory.read the planning list starts with live. With only
        // planning.manage it starts with candidate_planner, and without any planning right it is
        // empty.
        assertEquals("live", workspaceEntries("planning", setOf("planning.read", "inventory.read")).first().id)
        assertEquals("candidate_planner", workspaceEntries("planning", setOf("planning.manage")).first().id)
        assertTrue(workspaceEntries("planning", setOf("inventory.read", "leads.read")).isEmpty())
        val step = bookingSettings.first()
        // Worked example for the first booking setting: 15 and 120 pass, 10 and 121 fall outside
        // that range, and 15.5 fails as a non-whole number.
        assertEquals(listOf(true, true, false, false, false), listOf("15", "120", "10", "121", "15.5").map { validSetting(step, it) })
    }
}
