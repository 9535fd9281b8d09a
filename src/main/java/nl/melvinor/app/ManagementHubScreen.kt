/*
 * Shows a management hub that loads the user's permissions once per token and lists only the
 * sections those permissions, plus the admin flag, allow. Tapping a card stores its key in
 * selectedScreen, which replaces the whole list with the matching sub-screen. Technician settings,
 * vehicles, inventory and employees have their own screens, whose callbacks clear the selection;
 * any other key opens AdminDashboardScreen with that key as the requested section. Clearing the
 * selection, whether by callback, back button or system back, returns to the list.
 */
package nl.melvinor.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

@Composable
fun ManagementHubScreen(token: String, profile: JSONObject?, isAdmin: Boolean) {
    // A null value shows the section list; a non-null value is the key of the open section.
    var selectedScreen by remember { mutableStateOf<String?>(null) }
    // Stays null until the load succeeds, so null alone cannot tell loading from failure;
    // loadFailed makes that distinction.
    var permissions by remember { mutableStateOf<Set<String>?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    // Set when a sub-screen saves and shown above the cards once the list returns; nothing here
    // clears it afterwards.
    var message by remember { mutableStateOf<String?>(null) }

    // Keyed on token, so the lookup restarts when the token changes and is cancelled when this
    // screen leaves composition.
    LaunchedEffect(token) {
        try {
            val me = withContext(Dispatchers.IO) { ApiClient.me(token) }
            val permissionArray = me.optJSONArray("permissions")
            // A missing array gives the empty range 0 until 0, so the !! is never reached and the
            // result is an empty set, which shows no cards. Example: ["employees.read",
            // "inventory.read"] becomes a two-element set and yields three cards.
            permissions = (0 until (permissionArray?.length() ?: 0)).map { permissionArray!!.optString(it) }.toSet()
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that leaving the screen ends the coroutine instead of
            // being reported as a failed load.
            throw exception
        } catch (_: Exception) {
            // Permissions stay null here, so the list shows the error text rather than a spinner
            // that never ends.
            loadFailed = true
        }
    }

    // Enabled only while a section is open; on the list itself, system back goes to whatever
    // handler sits below this one.
    BackHandler(enabled = selectedScreen != null) { selectedScreen = null }
    // Reading the delegated state into a local val lets the null check below smart-cast it to a
    // non-null Set.
    val currentPermissions = permissions

    when (selectedScreen) {
        "technician_settings" -> SharedSettingsScreen(
            token = token,
            area = "technician",
            onBack = { selectedScreen = null },
            onClose = {
                selectedScreen = null
                message = "Monteurinstellingen opgeslagen."
            }
        )

        "vehicles", "inventory" -> ResourceManagementScreen(
            token = token,
            section = selectedScreen.orEmpty(),
            onBack = { selectedScreen = null },
            onSaved = {
                selectedScreen = null
                message = "Opgeslagen."
            }
        )

        "employees" -> OperationsBrowseScreen(
            token = token,
            kind = "employees",
            identifier = null,
            onBack = { selectedScreen = null }
        )

        null -> Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Beheer", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("Kies het onderdeel dat je wilt beheren.")
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            when {
                // Checked before the null case because a failed load also leaves permissions null.
                loadFailed -> Text("Beheerrechten konden niet worden geladen. Open Beheer opnieuw.")
                currentPermissions == null -> CircularProgressIndicator()
                else -> {
                    // Only sections the user has permission for are offered
                    val entries = buildList {
                        // The order of these checks sets the order of the cards.
                        if (currentPermissions.contains("employees.read")) {
                            add(Triple("employees", "Monteurbeheer", "Werktijden, afwezigheid en gegevens per monteur"))
                        }
                        if (currentPermissions.contains("inventory.read")) {
                            add(Triple("vehicles", "Voertuigbeheer", "Voertuigen bekijken en toevoegen"))
                            add(Triple("inventory", "Voorraadbeheer", "Voorraad per locatie bekijken, bijboeken en afboeken"))
                        }
                        if (currentPermissions.contains("planning.read")) {
                            add(Triple("technician_settings", "Monteurapp instellen", "Volgende klus openen en controles voor vertrek"))
                            add(Triple("incidents", "Incidentenbeheer", "Open meldingen en beschikbare planopties"))
                            add(Triple("policy", "Planningsvoorwaarden", "Huidige tijdgrenzen en planningsvoorwaarden bekijken"))
                        }
                        if (currentPermissions.contains("projects.manage")) {
                            add(Triple("aftercare", "Nazorgbeheer", "Open nazorg controleren en afhandelen"))
                        }
                        // This card depends on the isAdmin flag rather than on any permission
                        // string.
                        if (isAdmin) add(Triple("users", "Gebruikers en apparaten", "Toegang en geregistreerde apparaten controleren"))
                    }
                    // Each Triple is destructured, and its key becomes selectedScreen when the
                    // card is tapped.
                    entries.forEach { (key, title, description) ->
                        OutlinedCard(
                            onClick = { selectedScreen = key },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(5.dp)
                            ) {
                                Text(
                                    "$title ›",
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(description)
                            }
                        }
                    }
                }
            }
        }

        else -> {
            // Keys without a dedicated screen, such as incidents, policy, aftercare and users,
            // land here beneath a button that returns to the list.
            Column(modifier = Modifier.fillMaxSize()) {
                TextButton(
                    onClick = { selectedScreen = null }
                ) {
                    Text("← Beheer")
                }
                // weight(1f) gives the dashboard all the height left below the back button.
                Box(modifier = Modifier.weight(1f)) {
                    AdminDashboardScreen(
                        token = token,
                        profile = profile,
                        isAdmin = isAdmin,
                        requestedSection = selectedScreen
                    )
                }
            }
        }
    }
}
