/*
 * Launches MainActivity against the stub, signs in with each seeded role's e-mail, then taps
 * through the bottom bar and the environments menu as a user would. Each test checks which screens
 * the role reaches and which actions stay hidden. The technician and owner journeys also check the
 * location-tracking service intents Robolectric records, and what sign-out clears. Tests share no
 * state; the two rules give each one a fresh stub and activity.
 */
package nl.melvinor.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.ext.junit.runners.AndroidJUnit4
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.security.SecureTokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// One journey per seeded role from MainActivity, reaching each screen the way a user taps to it.
@RunWith(AndroidJUnit4::class)
class RoleJourneyTest {
    /**
     * Order 0 wraps the compose rule, so the stub is up before MainActivity starts and stays up
     * until the activity is gone.
     */
    @get:Rule(order = 0) val api = ApiStubRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to ten seconds for any node whose text contains the string.
     */
    private fun waitFor(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // Taps the first clickable node with this text (a bottom-bar label may also stand as a title); the bars do not scroll.
    private fun tap(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Types the shared test password, then waits for a node reading exactly Meer, taken as the
     * sign of the signed-in home.
     */
    private fun signIn(email: String) {
        compose.onNodeWithText("E-mailadres").performTextInput(email)
        compose.onNodeWithText("Wachtwoord").performTextInput("Welkom123!")
        tap("Inloggen")
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodes(hasText("Meer")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The top bar's menu button is found by its content description, not by text.
     */
    private fun menu() = compose.onNodeWithContentDescription("Omgevingen").performClick()
    /**
     * Limits the match to the open popup, so a bottom-bar label with the same text is not taken.
     */
    private fun menuItem(label: String) = compose.onNode(hasText(label) and hasAnyAncestor(isPopup())).performClick()

    @Test fun technicianOpensTodaysRouteAStopAndItsCompletion() {
        signIn("monteur@melvinor.test")
        waitFor("Route vandaag")
        waitFor("Dhr. Yilmaz")
        // Tracking waits for the answer to the location request, then starts for the route.
        tap("Route starten")
        waitFor("GPS en ETA starten zodra locatie is toegestaan")
        val services = shadowOf(compose.activity.application)
        // No service may start before the permission answer arrives.
        assertNull(services.peekNextStartedService())
        val request = shadowOf(compose.activity).lastRequestedPermission
        services.grantPermissions(*request.requestedPermissions)
        // Answers the last request Robolectric kept as the system would: its permissions are
        // granted and every result is 0, which is PERMISSION_GRANTED.
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size)) }
        waitFor("Route bezig; GPS en ETA actief")
        // The first started service intent must carry the route id rd-1.
        assertEquals("rd-1", services.nextStartedService.getStringExtra(LocationTrackingService.EXTRA_ROUTE_ID))
        tap("Dhr. Yilmaz", substring = true)
        waitFor("Project P-2025-0102")
        // The completion button may sit below the fold, so it is scrolled into view before the
        // click.
        compose.onAllNodesWithText("Opleveren").onFirst().performScrollTo().performClick()
        waitFor("Oplevering definitief opslaan")
        menu()
        menuItem("Agenda")
        waitFor("Afspraken (3)")
        // Without planning.manage the day shows, with its incident in words, but nothing to confirm, cancel or save.
        waitFor("· Geen toegang")
        // Exact-text lookups: none of the three action labels may exist for this role.
        listOf("Bevestigen", "Annuleren", "Opslaan").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test fun plannerReachesLiveMapManagementAndPlanningWorkspace() {
        signIn("planner@melvinor.test")
        tap("Live")
        waitFor("Live · Nederland")
        tap("Beheer")
        waitFor("Monteurbeheer")
        menu()
        menuItem("Planning")
        // Entries that need planning.manage and employees.read from the profile the home hands on.
        waitFor("Planner taken")
        waitFor("Monteurs en beschikbaarheid")
        // Probleem melden opens the problem report, which reaches the planning as an incident.
        tap("Probleem melden")
        tap("Melding opslaan")
        waitFor("doorgegeven aan de planning")
        // The saved report must be the only new incident, bringing the stub's incidents to four.
        assertEquals(4, api.stub.state().getJSONObject("incidents").length())
    }

    @Test fun administrationReachesInvoicesAndOverview() {
        signIn("administratie@melvinor.test")
        tap("Facturen")
        waitFor("Blokkade: Extra werkregel zonder prijs")
        tap("Overzicht")
        waitFor("warmtepomp")
        menu()
        menuItem("Agenda")
        waitFor("Afspraken (3)")
        waitFor("Melding · ")
        // Administration sees the incident line but gets no confirm button.
        compose.onNodeWithText("Bevestigen").assertDoesNotExist()
    }

    @Test fun ownerSeesEveryMenuItemAndSignsOut() {
        signIn("eigenaar@melvinor.test")
        menu()
        // Collects the text of every clickable node in the popup in tree order; joinToString
        // merges each node's text parts.
        val shown = compose.onAllNodes(hasAnyAncestor(isPopup()) and hasClickAction()).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals("Overzicht,Agenda,CRM,Planning,Projecten,Beheer,Administratie,Monteur,Instellingen en updates", shown.joinToString(","))
        menuItem("Instellingen en updates")
        // Waits until the device id is stored, so sign-out happens after registration and the test
        // can check that the id is kept.
        compose.waitUntil(10_000) { OfflineStore(compose.activity).get("device_id") != null }
        tap("Uitloggen")
        waitFor("Log in met je Melvinor-account")
        assertNull(SecureTokenStore(compose.activity).load("session"))
        // Drains every service intent started so far; the last must be the stop action, so signing
        // out ends tracking.
        val stops = generateSequence { shadowOf(compose.activity.application).nextStartedService }.map { it.action }.toList()
        assertEquals(LocationTrackingService.ACTION_STOP, stops.last())
        // The next account on this phone syncs with the device the phone kept.
        signIn("monteur@melvinor.test")
        val devices = api.stub.state().getJSONObject("devices")
        // Waits until the stub holds a device record for the technician's user with last_ack_at
        // set, showing a sync on the kept device went through.
        compose.waitUntil(10_000) { devices.keys().asSequence().any { devices.getJSONObject(it).optString("user_id") == "u-monteur" && devices.getJSONObject(it).has("last_ack_at") } }
        waitFor("Dhr. Yilmaz")
        // Settles pending work before counting, so a late offline banner would still be seen.
        compose.waitForIdle()
        // No offline banner means the route came from the server, not from the local copy.
        assertEquals(0, compose.onAllNodes(hasText("Offline: lokale route", substring = true)).fetchSemanticsNodes().size)
    }
}
