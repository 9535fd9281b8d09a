/*
 * Renders one user's admin card inside a column: name, email and role labels beside a status chip,
 * a device count line, a pending-wipe warning, and either a block button or an owner-protection
 * note. The card reads fixed keys from the user JSON and sends nothing itself; pressing block only
 * writes a default reason into blockReason and stores the user in pendingBlock. A status of
 * "active" drives both the chip colours and whether blocking is offered.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun ColumnScope.AdminDashboardCardContent(
    user: JSONObject,
    protectedOwner: Boolean,
    roleNames: List<String>,
    blockReason: MutableState<String>,
    pendingBlock: MutableState<JSONObject?>
  ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weight 1f gives the text column all width left over, keeping the status
                        // chip at the row's end.
                        Column(
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(
                                user.optString("display_name", user.optString("email")),
                                fontWeight = FontWeight.ExtraBold,
                                color = Navy
                            )
                            Text(
                                user.optString("email"),
                                color = Color.Gray,
                                fontSize = 11.sp
                            )
                            Text(
                                "Rol: " + roleNames.map { roleLabel(it) }.joinToString(", ").ifBlank { "geen" },
                                fontSize = 11.sp
                            )
                        }
                        // A missing status becomes an empty string, which counts as not active and
                        // gets the orange chip.
                        val status = user.optString("status")
                        StatusChip(
                            statusLabel(status),
                            if (status == "active") GreenSoft else OrangeSoft,
                            if (status == "active") Green else Orange
                        )
                    }

                    // Missing counts show as 0, e.g. "2 actief / 3 totaal".
                    LabelValue("Apparaten", "${user.optInt("active_device_count", 0)} actief / ${user.optInt("device_count", 0)} totaal")

                    if (user.optInt("wipe_pending_count", 0) > 0) {
                        Text("Wissen wacht op verbinding met toestel", color = Orange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }

                    // A protected owner never gets the button, even when active; a non-active,
                    // unprotected user gets neither button nor note.
                    if (user.optString("status") == "active" && !protectedOwner) {
                        OutlinedButton(
                            onClick = { blockReason.value = "Toegang ingetrokken door beheerder"; pendingBlock.value = user },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFB42318))
                        ) { Text("Beheerder blokkeren") }
                    } else if (protectedOwner) {
                        Text("Eigenaar beschermd tegen normale blokkering", color = Color.Gray, fontSize = 11.sp)
                    }
}
