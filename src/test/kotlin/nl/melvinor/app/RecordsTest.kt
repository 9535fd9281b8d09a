/*
 * Drives the planner's browse, lead CRM and booking-invitation composables directly, using a token
 * from a real login against the stub. Each test then checks both the text shown and the records
 * the stub holds. Each test sets its content once and steps through it by substring text matches,
 * so the tests depend on exact Dutch labels and on the seeded ids lead-1, lead-2, apt-2, prj-2,
 * prj-5 and bi-1. The helpers click through semantics actions and read stub records as live JSON
 * objects, which lets a test change server data between two steps.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Records jobs through the composables the program calls, as the planner, against the API stand-in. */
@RunWith(AndroidJUnit4::class)
class RecordsTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule(order = 0) val api = ApiStubRule()
    /**
     * Read through the rule on every use, so it always yields the stub of the running test.
     */
    private val stub get() = api.stub
    private lateinit var token: String

    @Before fun signIn() {
        // Signs in before each test; every composable under test gets this token, so its calls run
        // with the planner's rights.
        token = ApiClient.login("planner@melvinor.test", "Welkom123!", null).token
    }

    /**
     * Polls for up to ten seconds until some node's text contains the string; it asserts nothing
     * else and fails only on timeout.
     */
    private fun waitFor(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Fires the OnClick action of the first match directly, so a control need not be on screen or
     * hit-testable to be pressed.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    /**
     * onNode demands exactly one scrollable node, so this fails if the screen shows none or more
     * than one.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
    /**
     * Finds the field by its exact label and replaces its whole text, so no earlier input remains.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    /**
     * Returns the stub's own object; tests write to it to change server data, as the stale-version
     * step does.
     */
    private fun record(coll: String, id: String): JSONObject = stub.state().getJSONObject(coll).getJSONObject(id)

    @Test fun directoryFiltersPagesAndOpensALeadAndAProject() {
        val leads = stub.state().getJSONObject("leads")
        // Copies lead-2 thirty times through a toString round trip, so each copy is a separate
        // object with its own id; together with the seeded leads the list counts 32, more than one
        // page.
        repeat(30) { leads.put("lead-x$it", JSONObject(record("leads", "lead-2").toString()).put("id", "lead-x$it")) }
        // Compose state, so assigning projects later recomposes the same screen with the other
        // list.
        var kind by mutableStateOf("leads")
        compose.setContent { OperationsBrowseScreen(token, kind, null) {} }
        waitFor("32 resultaten")
        scrollTo("Volgende")
        click("Volgende")
        // The second page is proven by the request the stub logged, not by what the screen shows.
        compose.waitUntil(10_000) { stub.requests().any { "browse/leads?page=2" in it } }
        waitFor("Filters tonen")
        click("Filters tonen")
        // 31 February does not exist, so applying the filters must bring up the date error.
        type("Ontvangen vanaf", "31-02-2024")
        click("Filters toepassen")
        scrollTo("Gebruik geldige datums")
        scrollTo("Filters verbergen")
        click("Filters verbergen")
        // Clears the filters before the text search, so only the search term narrows the list to
        // one lead.
        click("Wissen")
        type("Zoeken", "Amrani")
        click("Toepassen")
        waitFor("1 resultaten")
        click("Werkbon openen")
        waitFor("Klantcontact en opvolging")
        // Switching the kind recomposes the screen with the project list, which counts five.
        kind = "projects"
        waitFor("5 resultaten")
        type("Zoeken", "P-2025-0102")
        click("Toepassen")
        waitFor("1 resultaten")
        click("Details en project openen")
        waitFor("Andere tijden zoeken")
        waitFor("Persoonlijke boekingslink")
    }

    @Test fun movePreviewIsConfirmedAndAStaleRescheduleShowsTheConflict() {
        val before = record("appointments", "apt-2").getString("starts_at")
        compose.setContent { OperationsBrowseScreen(token, "projects", "prj-2") {} }
        waitFor("Andere tijden zoeken")
        click("Andere tijden zoeken")
        waitFor("· Jan de Vries")
        click("· Jan de Vries")
        waitFor("Reden")
        type("Reden", "Klant vraagt een later moment")
        click("Klantverzoek bekijken")
        waitFor("Verschuiving bevestigen")
        click("Verschuiving bevestigen")
        waitFor("Verschuiving op verzoek van de klant is bevestigd.")
        // The confirmed move changes the start and raises the stored version to 2.
        assertNotEquals(before, record("appointments", "apt-2").getString("starts_at"))
        assertEquals(2, record("appointments", "apt-2").getInt("version"))

        // The header must show the new start as directoryTime formats it, which proves the screen
        // reloaded the moved appointment.
        waitFor("Afspraak: " + directoryTime(record("appointments", "apt-2").getString("starts_at")))
        waitFor("Andere tijden zoeken")
        click("Andere tijden zoeken")
        waitFor("· Jan de Vries")
        click("· Jan de Vries")
        waitFor("Reden")
        type("Reden", "Monteur ziek")
        // Raises the stub's version above the 2 the screen holds, so the direct reschedule goes
        // out with a stale version and must show the conflict.
        record("appointments", "apt-2").put("version", 7)
        click("Direct verzetten")
        waitFor("De afspraak is intussen gewijzigd")
    }

    @Test fun leadGetsAResponsibleATaskWhoseStatusChangesAndANote() {
        compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { LeadCrmScreen(token, "lead-1") } }
        waitFor("Toewijzing opslaan")
        // Opens the responsible picker, which reads unassigned until someone is chosen.
        click("Niet toegewezen")
        click("Jan de Vries")
        click("Toewijzing opslaan")
        waitFor("Verantwoordelijke is opgeslagen.")
        assertEquals("emp-1", record("leads", "lead-1").getJSONObject("responsibility").getString("employee_id"))
        type("Taakomschrijving", "Klant terugbellen")
        click("Taak opslaan")
        waitFor("Opvolgtaak is opgeslagen.")
        // Presses the first Afronden, which belongs to the task already on lead-1; the new task is
        // added after it, hence index 0 completed and index 1 carrying the typed title.
        click("Afronden")
        waitFor("Taakstatus is bijgewerkt.")
        val tasks = record("leads", "lead-1").getJSONArray("tasks")
        assertEquals("completed", tasks.getJSONObject(0).getString("status"))
        assertEquals("Klant terugbellen", tasks.getJSONObject(1).getString("title"))
        type("Korte notitie", "Klant gebeld over de offerte")
        click("Notitie opslaan")
        waitFor("Contactnotitie is opgeslagen.")
        assertTrue("Klant gebeld over de offerte" in record("leads", "lead-1").getJSONArray("notes").toString())
    }

    @Test fun bookingLinkIsRevokedAndCreated() {
        compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { BookingInvitationCard(token, "prj-5") } }
        waitFor("Einde toegang")
        click("Einde toegang")
        // Confirms the revocation of the existing invitation bi-1.
        click("Intrekken")
        waitFor("Link is ingetrokken")
        assertEquals("revoked", record("booking_invitations", "bi-1").getString("status"))
        click("Open boekingsuitnodiging")
        click("Kies voor deze klant uitgevoerde klus")
        click("Cv-onderhoud (60 min)")
        type("Verified project house number", "3")
        // Dutch decimal comma: 125,50 euros is stored as 12550 cents, as the last assertion
        // checks.
        type("Afgesproken eindprijs incl. btw", "125,50")
        type("Klus en bijzonderheden", "Jaarlijks onderhoud van de cv-ketel")
        // onNode needs the form to show exactly one toggleable control; the test switches it on
        // before the link is made.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        click("Maak link voor e-mail")
        click("Ja, maken")
        waitFor("Kopieer beoordeelde link")
        // The one invitation whose id is not bi-1 is the one just created.
        val created = stub.state().getJSONObject("booking_invitations").let { all -> all.keys().asSequence().map { all.getJSONObject(it) }.first { it.getString("id") != "bi-1" } }
        assertEquals(12550, created.getInt("agreed_amount_cents"))
    }
}
