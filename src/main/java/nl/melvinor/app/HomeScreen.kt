package nl.melvinor.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.security.SecureTokenStore
import org.json.JSONObject

// Placeholder until the home screen's own issue lands.
@Composable
fun HomeScreen(token: String, me: JSONObject, db: OfflineStore, secure: SecureTokenStore, onLogout: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        SectionTitle(me.optString("display_name"))
        OrangeButton("Uitloggen", onLogout)
    }
}
