/*
 * Renders the confirm button of a work-profile editor and, on tap, PUTs the edited selections to
 * the given path. The caller owns every state holder passed in. The save reads them when it runs
 * and flags saving while the request is in flight. On success it clears confirm and calls onBack;
 * on failure it clears confirm and shows a Dutch message in error.
 */
package nl.melvinor.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun WorkProfileSaveButton(
    scope: CoroutineScope,
    project: Boolean,
    path: String,
    token: String,
    onBack: () -> Unit,
    saving: MutableState<Boolean>,
    codes: MutableState<Set<String>>,
    data: MutableState<JSONObject?>,
    prices: MutableState<Set<String>>,
    preferences: MutableState<List<String>>,
    availability: MutableState<String>,
    confirm: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Keyed only on the plain parameters; the state holders are read through value inside the
    // coroutine, so the latest selections are sent.
    val save: () -> Unit = remember(scope, project, path, token, onBack) {
        {
            // Set before launching so the button is disabled at once and a second tap cannot start
            // a parallel save.
            saving.value = true
            scope.launch {
                saveWorkProfile(
                    project, onBack, codes, data, prices, preferences, availability,
                    path, token, confirm, error, saving,
                )
            }
        }
    }
    TextButton(onClick = save, enabled = !saving.value) {
        Text(if (saving.value) "Opslaan…" else "Bevestigen")
    }
}

private suspend fun saveWorkProfile(
    project: Boolean,
    onBack: () -> Unit,
    codes: MutableState<Set<String>>,
    data: MutableState<JSONObject?>,
    prices: MutableState<Set<String>>,
    preferences: MutableState<List<String>>,
    availability: MutableState<String>,
    path: String,
    token: String,
    confirm: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        // The server rejects the save with 409 when the stored version no longer matches.
        val body = JSONObject()
            .put("work_codes", JSONArray(codes.value.sorted()))
            .put("expected_version", data.value!!.optInt("version"))
        // Project profiles send sorted price codes; others send preferences in their own order
        // plus availability.
        if (project) body.put("price_codes", JSONArray(prices.value.sorted()))
        else body.put("preferences", JSONArray(preferences.value)).put("availability", availability.value)
        // The blocking request runs on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) { putWorkProfile(path, body, token) }
        confirm.value = false
        onBack()
    } catch (cause: CancellationException) {
        // Rethrown so cancellation is not shown as a save error; finally still clears saving.
        throw cause
    } catch (cause: ApiClient.ApiHttpException) {
        confirm.value = false
        error.value =
            if (cause.statusCode == 409) "Gegevens zijn gewijzigd. Vernieuw voordat je opnieuw opslaat." else "Niet opgeslagen. Controleer je keuzes en beheerrechten."
    } catch (_: Exception) {
        confirm.value = false
        error.value = "Opslaan kon niet worden bevestigd. Vernieuw en controleer je keuzes."
    } finally {
        saving.value = false
    }
}

private fun putWorkProfile(path: String, body: JSONObject, token: String): JSONObject = ApiClient.request(path, "PUT", body, token)
