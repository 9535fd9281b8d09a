/*
 * Shows the user's projects as cards, each with its detail opened beneath it when selected. The
 * two loaders run in the given coroutine scope, fetch on the IO dispatcher and write into
 * MutableState holders that the composable reads, so each result appears on the next
 * recomposition. The screen owns five remembered states: the list, the list error, the selected
 * id, the detail and the detail error.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

/** Loads the project list into projects; a failure leaves the list and sets error. */
fun refreshProjects(scope: CoroutineScope, token: String, projects: MutableState<JSONObject?>, error: MutableState<String>) {
    scope.launch {
        try {
            // withContext moves only the network call to IO, so the state is written back on the
            // scope's own dispatcher.
            projects.value = withContext(Dispatchers.IO) { ApiClient.projects(token) }
            // The error clears only after a successful load, so a warning stays up until a later
            // load succeeds.
            error.value = ""
        } catch (e: Exception) {
            // An exception without a message gets the fixed Dutch text, so the warning is never
            // blank.
            error.value = e.message ?: "Projecten konden niet worden geladen"
        }
    }
}

/** Loads one project's detail and selects it. */
fun CoroutineScope.projectsScreenOpen(selectedId: MutableState<String?>, token: String, detail: MutableState<JSONObject?>, error: MutableState<String?>, id: String) {
    launch {
        try {
            // The detail is written before the id, so by the time the card for that id matches,
            // the detail already holds its data.
            detail.value = withContext(Dispatchers.IO) { loadProjectDetail(token, id) }
            // selectedId changes only on success, so a failed open keeps the previous selection
            // and detail.
            selectedId.value = id
            error.value = null
        } catch (e: Exception) {
            error.value = e.message ?: "Project kon niet worden geladen"
        }
    }
}

@Composable
fun ProjectsScreen(token: String) {
    val scope = rememberCoroutineScope()
    val projects = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf("") }
    val selectedId = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val detailError = remember { mutableStateOf<String?>(null) }
    // Keyed on token, so the load restarts when the token changes and not on every recomposition.
    LaunchedEffect(token) { startProjectsRefresh(scope, token, projects, error) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Mijn projecten")
        if (error.value.isNotBlank()) WarningBox(error.value)
        detailError.value?.let { WarningBox(it) }
        val items = projects.value?.optJSONArray("items")
        // The empty message needs a loaded response, so nothing shows while projects is still
        // null.
        if (projects.value != null && (items == null || items.length() == 0)) InfoBox("Geen projecten.")
        for (i in 0 until (items?.length() ?: 0)) {
            // Entries that are not objects are skipped, so the card count can be less than the
            // array length.
            val p = items?.optJSONObject(i) ?: continue
            val id = p.optString("id")
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    ProjectsDetailCard(scope, token, id, p, selectedId, detail, detailError)
                    val d = detail.value
                    // The detail shows only under the card whose id is selected; it uses the
                    // nested "project" object when present, else the whole response.
                    if (selectedId.value == id && d != null) ProjectsDetailInfo(d.optJSONObject("project") ?: d, d)
                }
            }
        }
    }
}
