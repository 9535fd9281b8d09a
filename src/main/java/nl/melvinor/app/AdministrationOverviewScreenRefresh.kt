/*
 * Loads the reports off the main thread into Compose state and clears the error on success; on
 * failure only the error message changes, so the old reports stay shown.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal suspend fun refreshAdministrationReports(token: String, reports: MutableState<JSONObject>, error: MutableState<String?>) { try { reports.value = withContext(Dispatchers.IO){ ApiClient.reports(token) }; error.value = null } catch (e: Exception) { error.value = e.message } }
