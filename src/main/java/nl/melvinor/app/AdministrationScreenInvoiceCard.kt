/*
 * Renders one invoice proposal as a card inside a column. It shows a header with the project,
 * title and customer next to a status chip, then the total, then warnings for unchecked price
 * lines, aftercare or a block reason. Its button hands the selection and review state to
 * loadReview, and the same selection state decides the button's label.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.AdministrationScreenInvoiceCard(
    inv: JSONObject,
    missing: Int,
    aftercare: Boolean,
    scope: CoroutineScope,
    token: String,
    invoiceId: String?,
    status: String,
    selectedInvoiceId: MutableState<String?>,
    selectedReview: MutableState<JSONObject?>,
    notice: MutableState<String?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) {
        Text("Project ${inv.optString("project_number","—")}", color = Navy, fontWeight = FontWeight.ExtraBold)
        Text(inv.optString("title","Factuurvoorstel"),fontSize=12.sp)
        // JSON nulls come back from optString as the literal "null"
        inv.optString("customer_name").takeIf { it.isNotBlank() && it != "null" }?.let { Text(it, color=Color.Gray, fontSize=11.sp) }
    }
        // Only "waiting_review" gets the green chip; every other status, including unknown ones,
        // is shown in orange.
        val waiting = status == "waiting_review"; StatusChip(statusLabel(status), if (waiting) GreenSoft else OrangeSoft, if (waiting) Green else Orange)
    }
    Spacer(Modifier.height(6.dp))
    // A missing total_cents falls back to 0, so the card shows a zero amount instead of failing.
    LabelValue("Totaal incl. btw", money(inv.optInt("total_cents",0)))
    if (missing>0) Text("$missing prijsregel(s) moeten worden gecontroleerd",color=Orange,fontSize=11.sp,fontWeight=FontWeight.Bold)
    if (aftercare) Text("Nazorg blokkeert factuurvrijgave",color=Orange,fontSize=11.sp,fontWeight=FontWeight.Bold)
    inv.optString("block_reason").takeIf { it.isNotBlank() && it != "null" }?.let { Text("Blokkade: $it", color = Color.Gray, fontSize = 11.sp) }
    // The label compares the selected id with this card's id, so the card whose review is already
    // open offers a refresh instead of a first check.
    TextButton(onClick = { loadReview(scope, selectedInvoiceId, token, selectedReview, notice, invoiceId!!) }) { Text(if (selectedInvoiceId.value == invoiceId) "Details vernieuwen" else "Controleer regels", color=Orange, fontWeight = FontWeight.Bold) }
}
