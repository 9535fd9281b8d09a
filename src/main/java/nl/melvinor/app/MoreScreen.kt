package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.melvinor.app.data.network.UpdateManager

/** Section 3: app version and update, the installation manual, sign-out. */
@Composable
fun MoreScreen(update: UpdateManager.State?, onCheck: () -> Unit, onInstall: (UpdateManager.State) -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val manualError = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Instellingen en updates")
        LabelValue("Versie", BuildConfig.VERSION_NAME)
        OrangeButton("Controleer updates", onCheck)
        // Null until the first check has answered.
        update?.let {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { MoreScreenUpdateContent(it, onInstall)(this) }
            }
        }
        SectionTitle("Handleiding")
        OutlinedButton({ scope.launch { openManualPdf(context, manualError) } }, Modifier.fillMaxWidth()) { Text("Handleiding openen (PDF)") }
        manualError.value?.let { WarningBox(it) }
        SectionTitle("Account")
        OutlinedButton(onLogout, Modifier.fillMaxWidth()) { Text("Uitloggen") }
    }
}
