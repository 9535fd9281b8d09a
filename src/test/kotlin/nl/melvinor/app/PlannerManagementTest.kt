/*
 * Compose tests of the management screens against the API stub, most signed in as the owner in
 * @Before and one as the planner. Each test fills fields and taps buttons by their visible Dutch
 * labels, usually through a confirmation step, then polls the stub's live JSON state until the
 * change arrives. Several tests edit that state between loading and saving to force a version
 * conflict. Some compare the stub's request log before and after an action to prove that nothing
 * was sent.
 */
package nl.melvinor.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import nl.melvinor.app.data.network.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The planner's jobs through the planner's management screens against the API stand-in. */
@RunWith(AndroidJUnit4::class)
class PlannerManagementTest {
    @get:Rule val rule = createComposeRule()
    @get:Rule(order = 0) val api = ApiStubRule()
    private val stub get() = api.stub
    private lateinit var token: String

    @Before fun start() {
        token = ApiClient.login("eigenaar@melvinor.test", "Welkom123!", null).token
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Polls a condition on stub state for up to 10 s, for changes that reach the server before any
     * text appears on screen, or without any.
     */
    private fun waitState(check: () -> Boolean) = rule.waitUntil(10_000) { check() }
    /**
     * Throws when the collection or id is missing, which fails the test.
     */
    private fun item(coll: String, id: String) = stub.state().getJSONObject(coll).getJSONObject(id)
    // Screens scroll; dialogs and menus do not.
    private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }
    /**
     * performTextReplacement clears the field first, so typing into the same field twice leaves
     * only the second value.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).shown().performTextReplacement(text)
    private fun tap(text: String) = rule.onNodeWithText(text).shown().performClick()

    @Test fun hubOffersOnlyWhatTheRightsAllowAndOpensTheDashboard() {
        val planner = ApiClient.login("planner@melvinor.test", "Welkom123!", null).token
        rule.setContent { ManagementHubScreen(planner, null, false) }
        waitFor("Incidentenbeheer ›")
        // The planner's hub must lack the users and devices entry.
        assertTrue(rule.onAllNodesWithText("Gebruikers en apparaten ›").fetchSemanticsNodes().isEmpty())
        tap("Planningsvoorwaarden ›")
        waitFor("Werkbare planningsvoorwaarden")
        rule.onNodeWithText("← Beheer").performClick()
        waitFor("Nazorgbeheer ›")
        tap("Monteurbeheer ›")
        waitFor("Openen")
        rule.onAllNodesWithText("Openen").onFirst().shown().performClick()
        waitFor("Beschikbaarheid")
    }

    @Test fun bookingSettingSavesAndOutOfRangeIsRefused() {
        var closed = false
        rule.setContent { SharedSettingsScreen(token, "booking", onBack = { closed = true }) }
        waitFor("Stap tussen tijdvakken")
        // 10 minutes is refused by the form itself, so the last Opslaan stays disabled.
        type("Stap tussen tijdvakken (minuten)", "10")
        rule.onAllNodesWithText("Opslaan").onLast().shown().assertIsNotEnabled()
        type("Stap tussen tijdvakken (minuten)", "45")
        // The first click submits the form and the next confirms in the dialog; onLast picks the
        // dialog's button once both exist.
        rule.onAllNodesWithText("Opslaan").onLast().assertIsEnabled().performClick()
        rule.onAllNodesWithText("Opslaan").onLast().performClick()
        // onBack runs only after the save completes, so waiting for it places the stub check after
        // the write.
        waitState { closed }
        assertEquals(45, stub.state().getJSONObject("booking_policy").getInt("booking_slot_step_minutes"))
    }

    @Test fun vehicleIsAddedOnce() {
        var saved: String? = null
        rule.setContent { ResourceManagementScreen(token, "vehicles", onBack = {}, onSaved = { saved = it }) }
        waitFor("Servicebus 1")
        tap("Voertuig toevoegen")
        // Typed in lower case; the stored code checked below is upper case.
        type("Voertuigcode", "bus-03")
        type("Weergavenaam", "Servicebus 3")
        tap("Voertuig opslaan")
        tap("Definitief opslaan")
        waitFor("Servicebus 3 ›")
        assertEquals("Voertuig toevoegen. Gegevens zijn opnieuw geladen.", saved)
        // Exactly one record and one POST show that the confirmation step did not submit twice.
        assertEquals(1, stub.state().getJSONObject("vehicles").keySet().count { item("vehicles", it).optString("code") == "BUS-03" })
        assertEquals(1, stub.requests().count { it.startsWith("POST /mobile-api/api/v1/vehicles") })
    }

    @Test fun stockReceivedRaisesBalanceAndOverConsumeIsRefused() {
        rule.setContent { InventoryManagementScreen(token, onBack = {}) }
        waitFor("Koperen pijp 15 mm ›")
        tap("Koperen pijp 15 mm ›")
        // Worked: 120 on hand + 5 received = 125; with 10 reserved, 115 is free.
        type("Ontvangen aantal", "5")
        type("Reden", "Levering")
        tap("Controleren")
        rule.onAllNodesWithText("Bevestigen").onLast().performClick()
        waitState { item("inventory_balances", "bal-1").getString("quantity") == "125" }
        waitFor("Aanwezig: 125 · Gereserveerd: 10 · Vrij: 115")
        tap("Handeling: Aanvullen +")
        rule.onNodeWithText("Afboeken −").performClick()
        // 116 is one more than the 115 free, so the client refuses it.
        type("Verbruikt aantal", "116")
        type("Reden", "Verbruik")
        // The request count before and after shows that the refusal happens without calling the
        // server.
        val before = stub.requests().size
        tap("Controleren")
        waitFor("Onvoldoende vrije voorraad")
        assertEquals(before, stub.requests().size)
        assertEquals("125", item("inventory_balances", "bal-1").getString("quantity"))
    }

    @Test fun workProfileStaleSaveShowsConflictThenSaves() {
        var back = false
        rule.setContent { WorkProfileScreen(token, "vehicle", "veh-1", onBack = { back = true }) }
        waitFor("Passende prijsregels")
        // Bumping the stored version after the screen loaded makes the first save stale.
        item("vehicles", "veh-1").getJSONObject("work_profile").put("version", 4)
        tap("Opslaan")
        tap("Bevestigen")
        waitFor("Gegevens zijn gewijzigd. Vernieuw voordat je opnieuw opslaat.")
        // Reloading picks up version 4, so the second save is accepted and the stub raises it to
        // 5.
        tap("Verversen")
        waitFor("Passende prijsregels")
        tap("Opslaan")
        tap("Bevestigen")
        waitState { back }
        assertEquals(5, item("vehicles", "veh-1").getJSONObject("work_profile").getInt("version"))
    }

    @Test fun incidentOptionAppliedOtherAcknowledgedThenResolvedAndUserBlocked() {
        // Held in Compose state, so setting it later switches the dashboard's section without
        // setting content again.
        var section by mutableStateOf("incidents")
        rule.setContent { AdminDashboardScreen(token, null, true, section) }
        waitFor("Voertuigpech")
        // Newest first: inc-2 (vehicle breakdown), then inc-1 (no access).
        rule.onAllNodesWithText("In behandeling nemen")[0].performClick()
        waitState { item("incidents", "inc-2").getString("status") == "acknowledged" }
        // Index 1 is the older incident, inc-1; its chosen option is applied only after the
        // confirmation.
        rule.onAllNodesWithText("Herstelopties berekenen")[1].shown().performClick()
        waitFor("Gebruik Sanne Bakker")
        tap("Gebruik Sanne Bakker")
        rule.onNodeWithText("Ja, gecontroleerd toepassen").performClick()
        waitState { item("incidents", "inc-1").getString("status") == "resolved" }
        // The option picked sets the incident's employee to emp-2.
        assertEquals("emp-2", item("incidents", "inc-1").getString("employee_id"))
        // The list reloads without the resolved incident before the next card is used.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Sluiten met notitie").fetchSemanticsNodes().size == 1 }
        // Only the remaining incident's button is left, so a plain tap by text finds a unique
        // node.
        tap("Herstelopties berekenen")
        waitFor("Gebruik ")
        rule.onAllNodesWithText("Sluiten met notitie")[0].shown().performClick()
        waitFor("Notitie")
        type("Notitie", "Wegenwacht heeft de bus gestart")
        rule.onNodeWithText("Sluiten").performClick()
        waitState { item("incidents", "inc-2").getString("status") == "resolved" }
        assertEquals("Wegenwacht heeft de bus gestart", item("incidents", "inc-2").getString("resolution_note"))
        // Its recovery options go with the closed incident.
        waitFor("Geen open meldingen.")
        // No node with exactly the text Herstelopties remains once the list is empty.
        assertTrue(rule.onAllNodesWithText("Herstelopties").fetchSemanticsNodes().isEmpty())

        section = "users"
        waitFor("Jan de Vries")
        // Owner cards carry no block button; the fourth button is the technician's.
        rule.onAllNodesWithText("Beheerder blokkeren")[3].shown().performClick()
        // Confirms in the dialog, whose button comes last in the tree.
        rule.onAllNodesWithText("Blokkeren en wissen").onLast().performClick()
        waitState { item("users", "u-monteur").getString("status") == "blocked" }
    }

    @Test fun userCreatedGetsRoleAndDeviceWipeReachesDevice() {
        rule.setContent { UserManagementScreen(token) }
        waitFor("Nieuwe gebruiker")
        tap("Nieuwe gebruiker")
        type("Naam", "Piet Smit")
        type("E-mailadres", "piet@melvinor.test")
        // The 15-character password lies within the 12 to 200 characters the label asks for.
        type("Tijdelijk wachtwoord, 12-200 tekens", "Tijdelijk-12345")
        // The role radio buttons are picked by index; the roles check below expects two after one
        // more is ticked.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].shown().performClick()
        type("Medewerkercode", "PST")
        tap("Gebruiker toevoegen")
        tap("Bevestigen")
        waitState { stub.state().getJSONObject("users").keySet().any { item("users", it).optString("email") == "piet@melvinor.test" } }
        val userId = stub.state().getJSONObject("users").keySet().first { item("users", it).optString("email") == "piet@melvinor.test" }
        // Logging in with the temporary password proves the account works, and a device registered
        // for it gives the control token used to watch for the wipe.
        val pietToken = ApiClient.login("piet@melvinor.test", "Tijdelijk-12345", null).token
        val control = ApiClient.registerDevice(pietToken, null, "00112233445566778899aabbccddeeff").getString("control_token")

        waitFor("Piet Smit")
        tap("Piet Smit")
        waitFor("Rechten opslaan")
        // Checkboxes: suspend the linked employee, then the roles owner, planner, administration.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))[3].shown().performClick()
        type("Reden (minimaal 3 tekens)", "Doet ook administratie")
        tap("Rechten opslaan")
        tap("Bevestigen")
        // Two roles: the one picked at creation plus administration.
        waitState { item("users", userId).getJSONArray("roles").length() == 2 }

        waitFor("Boorlog-gegevens wissen")
        type("Reden (minimaal 3 tekens)", "Toestel kwijt")
        tap("Boorlog-gegevens wissen")
        tap("Bevestigen")
        // Polls the device-side status with that device's control token, so the wipe request must
        // reach the device record, not only the user.
        waitState { ApiClient.deviceControlStatus(control).getBoolean("wipe_requested") }
        assertTrue(stub.requests().any { it.startsWith("POST /mobile-api/api/v1/users/$userId/roles") })
    }
}
