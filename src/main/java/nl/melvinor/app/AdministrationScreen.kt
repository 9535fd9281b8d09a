/*
 * Lists invoice proposals and lets the administration review, price and approve them. finance
 * holds the loaded list; selectedInvoiceId and selectedReview together decide which card shows its
 * review. priceLine and approveTarget each open a dialog when non-null. A manual price is parsed
 * into cents here, then sent by setLinePriceRequest. After a price is saved, the list and the open
 * review are reloaded, so missing-price counts and totals stay current. Approval itself is handled
 * by ApproveButton inside the second dialog.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The administration's invoices: the finance list, the completion review of the selected
 * invoice with a manual price per unpriced line, its release, and the approval after a dialog.
 */
@Composable
fun AdministrationScreen(token: String) {
    val scope = rememberCoroutineScope()
    val finance = remember { mutableStateOf<JSONObject?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val selectedInvoiceId = remember { mutableStateOf<String?>(null) }
    val selectedReview = remember { mutableStateOf<JSONObject?>(null) }
    val approveTarget = remember { mutableStateOf<JSONObject?>(null) }
    // The line being priced; priceText and priceReason hold the dialog's raw input.
    val priceLine = remember { mutableStateOf<JSONObject?>(null) }
    val priceText = remember { mutableStateOf("") }
    val priceReason = remember { mutableStateOf("") }
    // Loads the finance list again whenever the token changes.
    LaunchedEffect(token) { financeRefresh(scope, token, finance, notice) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Facturen", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        notice.value?.let { InfoBox(it) }
        val items = finance.value?.optJSONArray("items")
        // Shown when a load has happened and the list is missing or empty.
        if (finance.value != null && (items == null || items.length() == 0)) Text("Geen factuurvoorstellen.")
        if (items != null) for (i in 0 until items.length()) {
            val inv = items.optJSONObject(i) ?: continue
            val id = inv.optString("id")
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    AdministrationScreenInvoiceCard(inv, inv.optInt("missing_price_count"), inv.optBoolean("aftercare_required"), scope, token, id, inv.optString("status"), selectedInvoiceId, selectedReview, notice)
                    val review = selectedReview.value
                    // The review appears only under the card whose id is selected, and only after
                    // its review has been loaded.
                    if (selectedInvoiceId.value == id && review != null) {
                        AdministrationReviewContent(review, inv, scope, token, id, priceLine, priceText, notice, finance, selectedInvoiceId, selectedReview, approveTarget)
                    }
                }
            }
        }
    }
    priceLine.value?.let { line ->
        AlertDialog(
            onDismissRequest = { priceLine.value = null },
            title = { Text("Handmatige prijs") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(line.optString("description"))
                    OutlinedTextField(priceText.value, { priceText.value = it }, label = { Text("Prijs excl. btw (€)") }, singleLine = true)
                    OutlinedTextField(priceReason.value, { priceReason.value = it }, label = { Text("Reden") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton({
                    // An empty or unreadable price is refused here, before any request.
                    val cents = priceText.value.trim().replace(',', '.').toDoubleOrNull()?.let { (it * 100).roundToInt() }
                    // A comma is read as the decimal mark: "12,50" becomes 12.5 and then 1250
                    // cents. Text such as "1.234,50" turns into "1.234.50" and is refused. A
                    // negative number passes this check.
                    if (cents == null) {
                        notice.value = "Vul een geldige prijs in, bijvoorbeeld 12,50."
                    } else {
                        // The dialog closes before the request starts, so a failure surfaces only
                        // through notice.
                        priceLine.value = null
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { setLinePriceRequest(token, line.optString("id"), cents, priceReason) }
                                notice.value = "Prijs opgeslagen"
                                refreshFinance(scope, token, finance, notice)
                                // Reloads the review of whichever invoice is still selected, so
                                // its line prices match the saved value.
                                selectedInvoiceId.value?.let { loadReview(scope, selectedInvoiceId, token, selectedReview, notice, it) }
                            } catch (e: Exception) {
                                notice.value = e.message
                            }
                        }
                    }
                }) { Text("Prijs opslaan") }
            },
            dismissButton = { TextButton({ priceLine.value = null }) { Text("Annuleren") } },
        )
    }
    approveTarget.value?.let { inv ->
        AlertDialog(
            onDismissRequest = { approveTarget.value = null },
            title = { Text("Factuurvoorstel goedkeuren") },
            text = { Text("Project ${inv.optString("project_number")} · ${money(inv.optInt("total_cents"))}. Na goedkeuring kunnen de regels niet meer worden gewijzigd.") },
            confirmButton = { ApproveButton(token, inv, scope, approveTarget, selectedReview, selectedInvoiceId, finance, notice) },
            dismissButton = { DismissApproveButton(approveTarget) },
        )
    }
}
