/*
 * UI tests of the administration screens run against the API stub, signed in as an administration
 * user. Each test drives the Compose tree by its visible Dutch texts, then checks both the screen
 * and the stub's stored JSON state and request log. Because state() returns the stub's live
 * objects, a test can also change server data mid-flow to force a version conflict.
 */
package nl.melvinor.app

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import nl.melvinor.app.data.network.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Invoices with completion review and approval, and the overview. */
@RunWith(AndroidJUnit4::class)
class AdministrationTest {
    @get:Rule(order = 0) val api = ApiStubRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Waits up to 10 s for any node whose text contains the given text, and fails the test on
     * timeout.
     */
    private fun waitFor(text: String) = rule.waitUntil(timeoutMillis = 10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun token() = ApiClient.login("administratie@melvinor.test", "Welkom123!", null).token

    // The blocked draft gets its missing line price, is released and approved; approving the
    // other draft on a stale version shows the conflict and leaves it waiting.
    @Test fun invoiceReviewPriceReleaseAndApprove() {
        val token = token()
        // Live reference into the stub state: later reads see the server's changes, and the put
        // further down changes the server.
        val drafts = api.stub.state().getJSONObject("invoice_drafts")
        rule.setContent { AdministrationScreen(token) }
        waitFor("Blokkade: Extra werkregel zonder prijs")
        rule.onAllNodesWithText("Controleer regels")[0].performScrollTo().performClick()
        waitFor("Handmatige prijs invoeren")
        rule.onNodeWithText("Handmatige prijs invoeren").performScrollTo().performClick()
        // Dutch decimal comma: 12,50 euro is stored as 1250 cents, as checked below.
        rule.onNodeWithText("Prijs excl. btw (€)").performTextInput("12,50")
        rule.onNodeWithText("Prijs opslaan").performClick()
        waitFor("Vrijgeven voor factuurcontrole")
        // The release sends the invoice's version from the refreshed finance list.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("prijsregel(s) moeten", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(1250, api.stub.state().getJSONObject("completion_work_lines").getJSONObject("cwl-2").getInt("unit_price_cents"))
        // € 890 + 2 × € 12,50 excl. btw, with 21% btw.
        waitFor("Totaal incl. btw")
        // Worked: 89000 + 2 × 1250 = 91500 cents excl. btw; 91500 × 1.21 = 110715 cents.
        rule.onNodeWithText(money(110715)).assertExists()
        rule.onNodeWithText("Vrijgeven voor factuurcontrole").performScrollTo().performClick()
        waitFor("Controle en goedkeuring starten")
        rule.onNodeWithText("Controle en goedkeuring starten").performScrollTo().performClick()
        rule.onNodeWithText("Factuur goedkeuren").performClick()
        waitFor("Goedgekeurd")
        assertEquals("approved", drafts.getJSONObject("inv-1").getString("status"))
        // containsAll checks that the three calls were made, not their order.
        assertTrue(api.stub.requests().containsAll(listOf("PUT /mobile-api/api/v1/completion-work-lines/cwl-2/price",
            "POST /mobile-api/api/v1/invoice-drafts/inv-1/release-completion-review", "POST /mobile-api/api/v1/invoice-drafts/inv-1/approve")))

        rule.onAllNodesWithText("Controleer regels")[1].performScrollTo().performClick()
        waitFor("Controle en goedkeuring starten")
        rule.onNodeWithText("Controle en goedkeuring starten").performScrollTo().performClick()
        // Raising the server version after the screen loaded inv-2 makes its approve carry an
        // older version, which the stub answers with 409.
        drafts.getJSONObject("inv-2").put("version", 9)
        rule.onNodeWithText("Factuur goedkeuren").performClick()
        waitFor("HTTP 409")
        assertEquals("waiting_review", drafts.getJSONObject("inv-2").getString("status"))
    }

    // The overview shows the reports' services and project statuses.
    @Test fun overviewShowsReports() {
        val token = token()
        rule.setContent { AdministrationOverviewScreen(token) }
        waitFor("warmtepomp")
        rule.onNodeWithText("cv_onderhoud").assertExists()
        rule.onNodeWithText(statusLabel("planned")).assertExists()
        // onNodeWithText matches the whole text and fails when zero nodes or several nodes show
        // exactly 3.
        rule.onNodeWithText("3").assertExists()
    }
}
