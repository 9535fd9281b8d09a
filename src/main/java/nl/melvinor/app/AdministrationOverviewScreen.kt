/*
 * Shows the administration's overview as two headed lists, one row per service and one per project
 * status. The reports holder starts as an empty JSON object and is filled by
 * loadAdministrationOverview, which the LaunchedEffect starts again whenever the token changes.
 * Until that load writes reports, both headings render with no rows below them. A failed load
 * shows its text in a warning box above the lists.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The administration's overview: the reports' count per service and per project status.
 */
@Composable
fun AdministrationOverviewScreen(token: String) {
    val scope = rememberCoroutineScope()
    // Starts as an empty object, so both optJSONArray calls return null and no rows render before
    // the load.
    val reports = remember { mutableStateOf(JSONObject()) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(token) { loadAdministrationOverview(scope, token, reports, error) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Overzicht", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        error.value?.let { WarningBox(it) }
        SectionTitle("Diensten")
        val services = reports.value.optJSONArray("services")
        // Non-object entries in the array are skipped.
        if (services != null) for (i in 0 until services.length()) services.optJSONObject(i)?.let { AdministrationServiceItem(it) }
        SectionTitle("Projectstatus")
        val statuses = reports.value.optJSONArray("statuses")
        if (statuses != null) for (i in 0 until statuses.length()) statuses.optJSONObject(i)?.let { AdministrationStatusItem(it) }
    }
}
