/*
 * Selects an invoice and fetches its completion review on the IO dispatcher, storing the result in
 * selectedReview and reporting any failure through notice.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

internal fun loadReview(
    scope: CoroutineScope,
    selectedInvoiceId: MutableState<String?>,
    token: String, 
    selectedReview: MutableState<JSONObject?>, 
    notice: MutableState<String?>,
    invoiceId: String,
) {
    // The id is set synchronously before the fetch, so it changes even when the request fails,
    // while selectedReview keeps its old value until a response arrives.
    selectedInvoiceId.value = invoiceId
    scope.launch {
        try {
            selectedReview.value = withContext(Dispatchers.IO) { ApiClient.invoiceCompletionReview(token, invoiceId) }
            notice.value = null
        } catch (e: Exception) {
            notice.value = e.message
        }
    }
}
