/*
 * Shows a button that approves an invoice draft through ApiClient, then clears the review
 * selection, sets a notice and reloads finance data.
 */
package nl.melvinor.app

import androidx.compose.material3.Text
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
internal fun ApproveButton(
    token: String,
    inv: JSONObject,
    scope: CoroutineScope,
    approveTarget: MutableState<JSONObject?>,
    selectedReview: MutableState<JSONObject?>,
    selectedInvoiceId: MutableState<String?>,
    finance: MutableState<JSONObject?>,
    notice: MutableState<String?>,
) {
    // approveTarget is cleared before the coroutine starts, so the confirmation closes at once,
    // even if the request later fails.
    TextButton(
        onClick = {
            val id = inv.optString("id")
            val version = inv.optInt("version")
            approveTarget.value = null
            scope.launch {
                try {
                    // Sends the id and version read from inv, running the network call on the IO
                    // dispatcher so the UI thread is not blocked.
                    withContext(Dispatchers.IO) { ApiClient.approveInvoiceDraft(token, id, version) }
                    // The selection is reset only after approval succeeds; on an exception the
                    // review stays open.
                    selectedReview.value = null
                    selectedInvoiceId.value = null
                    notice.value = "Factuurvoorstel goedgekeurd; externe export blijft apart"
                    // Starts a separate coroutine that reloads finance, so the shared finance
                    // state reflects the approval.
                    refreshFinance(scope, token, finance, notice)
                } catch (e: Exception) {
                    // Exception.message can be null, in which case the notice is cleared rather
                    // than set.
                    notice.value = e.message
                }
            }
        }
    ) {
        Text("Factuur goedkeuren")
    }
}
