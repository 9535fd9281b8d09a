/*
 * Starts MainActivity against the stub and checks the way from login to home: sign-in, a wrong
 * password, first-time two-step setup, restoring a stored session across restarts, and a device
 * wipe. A restart recreates the activity, while the stub state, SecureTokenStore and OfflineStore
 * keep their data, which lets the tests check what survives a start. Tests edit the stub's state
 * directly to make the server refuse, fail or ask for a wipe.
 */
package nl.melvinor.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.security.SecureTokenStore
import nl.melvinor.stub.ApiStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// The start from MainActivity against the API stand-in.
@RunWith(AndroidJUnit4::class)
class StartTest {
    /**
     * Order 0 wraps the activity rule, so the stub serves from the first start of MainActivity.
     */
    @get:Rule(order = 0) val api = ApiStubRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A new store on each read, bound to the current activity, which changes after every restart.
     */
    private val secure get() = SecureTokenStore(compose.activity)

    private fun waitFor(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // The signed-in home: its top bar's menu.
    private fun waitForHome() = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodes(hasContentDescription("Omgevingen")).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Needs exactly one node with this exact text, and scrolls to it before clicking.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun signIn(email: String, password: String = "Welkom123!") {
        compose.onNodeWithText("E-mailadres").performTextInput(email)
        compose.onNodeWithText("Wachtwoord").performTextInput(password)
        tap("Inloggen")
    }

    /**
     * Recreates the activity as a restart; the stub state and stored values stay.
     */
    private fun restart() = compose.activityRule.scenario.recreate()

    @Test fun signInWithSeededAccountReachesHomeAndStoresSession() {
        signIn("eigenaar@melvinor.test")
        waitForHome()
        compose.onNodeWithText("Inloggen").assertDoesNotExist()
        // Sign-in must leave a non-blank session token stored.
        assertTrue(secure.load("session")!!.isNotBlank())
    }

    @Test fun wrongPasswordShowsServerMessage() {
        signIn("planner@melvinor.test", "fout")
        waitFor("Onjuist e-mailadres of wachtwoord")
        // A failed login stores no session.
        assertNull(secure.load("session"))
    }

    @Test fun userWithoutMfaSetsItUpWithValidCodeAfterWrongOne() {
        signIn("nieuw@melvinor.test")
        waitFor("Tweestapsverificatie instellen")
        // Waits until loading is done, so the pending secret exists on the stub before a code is
        // computed from it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Laden…")).fetchSemanticsNodes().isEmpty() }
        val user = api.stub.state().getJSONObject("users").getJSONObject("u-nieuw")
        val valid = ApiStub.totp(user.getString("mfa_pending_secret"), System.currentTimeMillis())
        // Adds 500000 modulo a million and pads to six digits, so 123456 becomes 623456; the typed
        // code always differs from the valid one.
        compose.onNodeWithText("Verificatiecode").performTextInput("%06d".format((valid.toInt() + 500_000) % 1_000_000))
        tap("Bevestigen")
        waitFor("Onjuiste verificatiecode")
        // Replaces the wrong code with the valid one from the pending secret.
        compose.onNodeWithText("Verificatiecode").performTextReplacement(valid)
        // The profile after the setup fails on the server: back at the login with the reason, the session kept.
        val employees = api.stub.state().getJSONObject("employees").put("emp-kapot", JSONObject())
        user.put("employee_id", "emp-kapot")
        tap("Bevestigen")
        waitFor("HTTP 500")
        // Setup stays saved on the server even though the profile failed.
        assertTrue(user.getBoolean("mfa_enabled"))
        employees.remove("emp-kapot")
        user.put("employee_id", JSONObject.NULL)
        // With the bad record removed, a restart reaches home from the kept session without a new
        // login.
        restart()
        waitForHome()
    }

    @Test fun storedSessionIsRestoredAndRefusedOneDropsToLogin() {
        signIn("planner@melvinor.test")
        waitForHome()
        restart()
        waitForHome()
        // Only the first start logged in; the restart reused the stored session.
        assertEquals(1, api.stub.requests().count { it.endsWith("/auth/login") })
        // Unreachable at the start: the login shows, the stored session stays for the next start.
        api.stub.setDown(true)
        restart()
        waitFor("Inloggen")
        api.stub.setDown(false)
        restart()
        waitForHome()
        // Revokes the stored session in the stub; the next start must drop to login and delete it.
        api.stub.state().getJSONObject("sessions").getJSONObject(secure.load("session")).put("revoked", true)
        restart()
        waitFor("Inloggen")
        assertNull(secure.load("session"))
    }

    @Test fun deviceMarkedForWipingIsWipedAndBlocked() {
        signIn("monteur@melvinor.test")
        waitForHome()
        // The home registers this phone first; the old device's values replace what it stored.
        compose.waitUntil(10_000) { OfflineStore(compose.activity).get("device_id") != null && secure.load("device_control") != null }
        // Overwrites the new device's control token and id with those of the seeded old device
        // dev-1.
        secure.save("device_control", "ctl-seed-oud-toestel")
        OfflineStore(compose.activity).put("device_id", "dev-1")
        // Marks dev-1 for wiping; the next start must block the phone, clear session and device
        // id, and acknowledge the wipe.
        api.stub.requestWipe("dev-1")
        restart()
        waitFor("Toestel geblokkeerd")
        assertNull(secure.load("session"))
        assertNull(OfflineStore(compose.activity).get("device_id"))
        assertFalse(api.stub.state().getJSONObject("devices").getJSONObject("dev-1").isNull("wipe_acknowledged_at"))
    }
}
