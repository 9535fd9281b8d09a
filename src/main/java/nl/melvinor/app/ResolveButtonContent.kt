/*
 * Shows a text button that checks the resolve note and clears the resolve target. It then sends
 * the resolution for the target's project in a coroutine. On success, it sets a notice and calls
 * refreshAftercare and then refreshPlanning. Any exception's message is shown in the notice state
 * instead.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

@Composable
internal fun ResolveButtonContent(
    target: JSONObject,
    scope: CoroutineScope,
    token: String,
    resolveNotes: MutableState<String>,
    notice: MutableState<String?>,
    resolveTarget: MutableState<JSONObject?>,
    aftercare: MutableState<JSONObject>,
    policy: MutableState<JSONObject?>,
    incidents: MutableState<JSONObject?>,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton({
        // The note is trimmed first, so "  ok " counts as two characters and is rejected. The code
        // returns before it clears the target or makes any call.
        if (resolveNotes.value.trim().length < 3) {
            notice.value = "Vul kort in wat aan nazorg is uitgevoerd"
            return@TextButton
        }
        // The project id and trimmed note are read at tap time, so later edits to the state do not
        // change what is sent.
        val projectId = target.optString("project_id")
        val notes = resolveNotes.value.trim()
        // The target is cleared before the request runs, so it stays cleared even if the request
        // fails.
        resolveTarget.value = null
        scope.launch {
            try {
                // Only the network call runs on the IO dispatcher. The notice writes after it run
                // in the scope's own context.
                withContext(Dispatchers.IO) {
                    ApiClient.resolveAftercare(token, projectId, notes)
                }
                notice.value = "Nazorg gereed gemeld; project terug naar completed"
                // Both refreshes run only after resolveAftercare returns without throwing.
                refreshAftercare(
                    scope,
                    token,
                    aftercare,
                    notice,
                )
                refreshPlanning(
                    scope,
                    token,
                    policy,
                    incidents,
                    notice,
                )
            } catch (error: Exception) {
                // The exception message may be null, and the nullable notice state accepts that.
                notice.value = error.message
            }
        }
    },
        content = content,
    )
}
