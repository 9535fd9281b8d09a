/*
 * Renders the administrative review section for one invoice. It lists the completion lines, lets
 * the user enter a price for lines that have none, and shows release or approval actions based on
 * the invoice status and aftercare flag. All shared UI state arrives as MutableState holders, and
 * the caller reacts to priceLine, approveTarget and notice. A release runs the API call on the IO
 * dispatcher, then refreshes finance and reloads this review.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

@Composable
internal fun ColumnScope.AdministrationReviewContent(review: JSONObject, detailInv: JSONObject, scope: CoroutineScope, token: String, invoiceId: String, priceLine: MutableState<JSONObject?>, priceText: MutableState<String>, notice: MutableState<String?>, finance: MutableState<JSONObject?>, selectedInvoiceId: MutableState<String?>, selectedReview: MutableState<JSONObject?>, approveTarget: MutableState<JSONObject?>) {
        SectionTitle("Opleverregels")
        // A missing or empty "lines" array shows a placeholder text instead of rows.
        val lines = review.optJSONArray("lines")
        if (lines == null || lines.length() == 0) Text("Geen opleverregels gevonden.", color = Color.Gray, fontSize = 12.sp)
        else for (i in 0 until lines.length()) {
            // Array entries that are not JSON objects are skipped.
            val line = lines.optJSONObject(i) ?: continue
            Spacer(Modifier.height(7.dp))
            Text(line.optString("description"), fontWeight = FontWeight.SemiBold)
            Text("${line.optDouble("quantity", 1.0)} ${line.optString("unit", "stuk")} · ${line.optString("source", "original")}", color = Color.Gray, fontSize = 11.sp)
            // A null unit price marks a line that needs manual pricing. Clicking stores that line
            // and clears priceText, so the price entry for it starts empty.
            if (line.isNull("unit_price_cents")) OutlinedButton(onClick = { priceLine.value = line; priceText.value = "" }, modifier = Modifier.fillMaxWidth()) { Text("Handmatige prijs invoeren") }
            else Text("Prijs excl. btw: ${money(line.optInt("unit_price_cents"))}", color = Navy, fontSize = 12.sp)
        }

        Spacer(Modifier.height(9.dp))
        // Aftercare takes precedence: while it is required, the release button is never shown,
        // even for a blocked invoice with every price set.
        if (detailInv.optBoolean("aftercare_required", false)) {
            WarningBox("Nazorg moet eerst door planning/eigenaar worden opgelost voordat dit factuurvoorstel kan worden vrijgegeven.")
            // optString yields the text "null" for a JSON null, so that value is filtered out
            // along with blank notes.
            detailInv.optString("aftercare_notes").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it, color = Color.Gray, fontSize = 11.sp) }
        } else if (detailInv.optString("status") == "blocked" && review.optInt("missing_price_count", 0) == 0) {
            // Reached only when status is "blocked" and no price is missing; a missing_price_count
            // of 2 hides the button.
            OrangeButton("Vrijgeven voor factuurcontrole", {
                scope.launch {
                    try {
                        // The version is the one from the invoice detail as currently shown.
                        withContext(Dispatchers.IO) { ApiClient.releaseCompletionReview(token, invoiceId, detailInv.optInt("version"), "Opleverregels administratief gecontroleerd") }
                        notice.value = "Factuurvoorstel vrijgegeven voor expliciete goedkeuring"
                        // Both reloads run only after a successful release. Any exception puts its
                        // message in notice instead.
                        refreshFinance(scope, token, finance, notice)
                        loadReview(scope, selectedInvoiceId, token, selectedReview, notice, invoiceId)
                    } catch (e: Exception) { notice.value = e.message }
                }
            })
        }
        // This check is independent of the aftercare branch above.
        if (detailInv.optString("status") == "waiting_review") {
            Spacer(Modifier.height(8.dp))
            // Only sets approveTarget; whatever observes that state carries out the approval.
            OutlinedButton(onClick = { approveTarget.value = detailInv }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = Green)) { Text("Controle en goedkeuring starten") }
        }
        if (detailInv.optString("status") == "approved") InfoBox("Goedgekeurd. Externe boekhoud- of betaalkoppelingen worden niet automatisch gestart vanuit deze app.")
}
