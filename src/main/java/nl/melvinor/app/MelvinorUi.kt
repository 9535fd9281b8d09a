package nl.melvinor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale

// The app's colours and the small building blocks every screen uses.
val Navy = Color(0xFF142A4F)
val Orange = Color(0xFFC2570C)
val OrangeSoft = Color(0xFFFDEBDD)
val Green = Color(0xFF1F7A45)
val GreenSoft = Color(0xFFE1F3E8)
val BlueSoft = Color(0xFFE3EDFA)
val Pale = Color(0xFFF6F7F9)
val Line = Color(0xFFD5DAE1)

@Composable
fun LabelValue(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, modifier = Modifier.weight(0.4f), color = Color.DarkGray, fontSize = 13.sp)
        Text(value, modifier = Modifier.weight(0.6f), color = Navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp), color = Navy, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun StatusChip(text: String, background: Color, foreground: Color) {
    Text(
        text,
        modifier = Modifier.background(background, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = foreground, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun WarningBox(text: String) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = OrangeSoft)) { AlertBoxContent(text) }
}

@Composable
fun InfoBox(text: String) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = BlueSoft)) { InfoBoxText(text) }
}

@Composable
fun OrangeButton(text: String, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Orange, contentColor = Color.White)) { Text(text) }
}

@Composable
fun WorkspaceCard(title: String, subtitle: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).border(1.dp, Line, RoundedCornerShape(12.dp))
            .background(Color.White, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(14.dp),
    ) {
        Text(title, color = Navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (subtitle.isNotBlank()) Text(subtitle, color = Color.DarkGray, fontSize = 13.sp)
    }
}

/** Cents as Dutch euros, e.g. "€ 1.234,56". */
fun money(cents: Int): String = NumberFormat.getCurrencyInstance(Locale("nl", "NL")).format(cents / 100.0)
