/*
 * Robolectric tests of the home screen and the more screen, each signing in through ApiClient
 * against the API stub and then driving the Compose tree. They cover the menu per role, the help
 * topic per open screen, device registration storing a control token, the offline route after a
 * failed sync, and the update and manual actions. Assertions read the stub's state, its up/down
 * switch, the secure token store, and the activity starts the shadowed activity recorded.
 */
package nl.melvinor.app

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import kotlinx.coroutines.launch
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import nl.melvinor.app.data.network.UpdateManager
import nl.melvinor.app.security.SecureTokenStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule(order = 0) val api = ApiStubRule()
    private val stub get() = api.stub

    /**
     * sCache is a private static field, so reflection is the only way to clear it; doing so before
     * every test makes getUriForFile build its roots from the current cache directory.
     */
    @Before fun clearFileProviderRoots() {
        // FileProvider caches its roots per process, while each Robolectric test has its own cache directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Logs in with the shared test password and fetches the profile with the new token; the pair
     * feeds HomeScreen.
     */
    private fun signIn(email: String): Pair<String, JSONObject> = ApiClient.login(email, "Welkom123!", null).token.let { it to ApiClient.me(it) }
    private fun home(email: String) = signIn(email).let { (token, me) ->
        compose.setContent { HomeScreen(token, me, OfflineStore(compose.activity), SecureTokenStore(compose.activity)) {} }
    }
    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun eachRoleSeesItsMenuDestinations() {
        val expected = mapOf(
            "eigenaar@melvinor.test" to "Overzicht,Agenda,CRM,Planning,Projecten,Beheer,Administratie,Monteur,Instellingen en updates",
            "planner@melvinor.test" to "Overzicht,Agenda,CRM,Planning,Projecten,Beheer,Monteur,Instellingen en updates",
            "administratie@melvinor.test" to "Overzicht,Agenda,CRM,Planning,Projecten,Administratie,Instellingen en updates",
            "website@melvinor.test" to "Overzicht,CRM,Instellingen en updates",
            "monteur@melvinor.test" to "Overzicht,Agenda,Monteur,Mijn projecten,Mijn afwezigheid,Instellingen en updates",
        )
        val session = mutableStateOf(signIn("eigenaar@melvinor.test"))
        // key(session.value) drops HomeScreen and its remembered state whenever another user signs
        // in, so no menu is left over from the previous role.
        compose.setContent { key(session.value) { HomeScreen(session.value.first, session.value.second, OfflineStore(compose.activity), SecureTokenStore(compose.activity)) {} } }
        for ((email, labels) in expected) {
            session.value = signIn(email)
            compose.onNodeWithContentDescription("Omgevingen").performClick()
            // Collects the clickable nodes inside the open popup in tree order and joins each
            // node's texts, so the expected strings also check the order.
            val shown = compose.onAllNodes(hasAnyAncestor(isPopup()) and hasClickAction()).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].joinToString() }
            // The email is the failure message, naming the role whose menu differs.
            assertEquals(email, labels, shown.joinToString(","))
            // Picking the settings entry, which ends every role's list, closes the menu before the
            // next sign-in.
            compose.onNodeWithText("Instellingen en updates").performClick()
        }
    }

    @Test fun helpShowsTheTopicOfTheOpenScreen() {
        home("planner@melvinor.test")
        // Opens the live view first, so the help dialog shows that screen's topic.
        compose.onNode(hasText("Live") and hasClickAction()).performClick()
        compose.onNodeWithText("?").performClick()
        compose.onNodeWithText("Actuele routeposities").assertExists()
        compose.onNodeWithText("Sluiten").performClick()
        compose.onNodeWithContentDescription("Omgevingen").performClick()
        compose.onNodeWithText("Instellingen en updates").performClick()
        compose.onNodeWithText("?").performClick()
        compose.onNodeWithText("Updates en instellingen").assertExists()
    }

    @Test fun deviceRegistrationStoresTheControlToken() {
        home("monteur@melvinor.test")
        val secure = SecureTokenStore(compose.activity)
        // Registration finishes asynchronously, so this polls until a token is stored.
        compose.waitUntil(10_000) { secure.load("device_control") != null }
        // The active device in the stub; first() throws if registration left none active.
        val device = stub.state().getJSONObject("devices").let { all -> all.keys().asSequence().map { all.getJSONObject(it) }.first { it.optBoolean("active") } }
        assertEquals(device.getString("control_token"), secure.load("device_control"))
    }

    @Test fun failedSyncKeepsTheLocalRouteWithTheOfflineMessage() {
        val db = OfflineStore(compose.activity)
        db.put("device_id", "dev-x")
        // A route for today is cached before sign-in, so it exists locally when the sync fails.
        db.cacheRoute(LocalDate.now().toString(), JSONObject().put("route", JSONObject().put("id", "rd-1").put("status", "planned")).put("stops", JSONArray()).toString(), 0)
        val (token, me) = signIn("monteur@melvinor.test")
        // The stub goes down before the screen is composed, so the very first sync fails.
        stub.setDown(true)
        compose.setContent { HomeScreen(token, me, db, SecureTokenStore(compose.activity)) {} }
        waitForText("Offline: lokale route blijft beschikbaar")
    }

    // MoreScreen wired to loadUpdateState / installUpdate the way MainActivityHomeScreenContent wires it.
    private fun more() = compose.setContent {
        val update = remember { mutableStateOf<UpdateManager.State?>(null) }
        val message = remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()
        // Each callback launches in the composition's scope; loadUpdateState and installUpdate
        // report through the message state shown below the screen.
        MoreScreen(update.value, { scope.launch { loadUpdateState(update, message) } }, { scope.launch { installUpdate(compose.activity, message, it) } }, {})
        message.value?.let { Text(it) }
    }

    @Test fun moreOffersANewerUpdateOnlyInstallsItAndSharesTheManualAsPdf() {
        // With installs allowed, offerInstall takes the install path instead of opening the
        // settings screen.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        more()
        compose.onNodeWithText("Controleer updates").performClick()
        waitForText("Update 0.1.84 beschikbaar")
        compose.onNodeWithText("Update installeren").performClick()
        waitForText("Android-installatiescherm geopend")
        // nextStartedActivity returns and removes the oldest recorded start, here the installer's
        // view intent.
        val install = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        // check() now computes 83 > BuildConfig.VERSION_CODE, and the test expects false, so no
        // update is offered.
        stub.state().getJSONObject("app_release").put("version_code", 83)
        compose.onNodeWithText("Controleer updates").performClick()
        waitForText("App is actueel")
        compose.onNodeWithText("Update installeren").assertDoesNotExist()
        compose.onNodeWithText("Handleiding openen (PDF)").performClick()
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        // The manual is shared through a chooser; its EXTRA_INTENT holds the actual share intent,
        // whose type is checked.
        val shared = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", shared.type)
    }
}
