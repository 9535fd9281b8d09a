/*
 * Hosts the Compose UI of the staff app. MainActivity shows MelvinorStaffApp, which holds the
 * session token, the blocked flag, the profile and the MFA state. On the first composition a wipe
 * request runs off the main thread, and the session check runs only after it, again each time the
 * token changes. LoginScreen passes the credentials to a callback, MfaScreen loads setup data for
 * a token and confirms a code, and BlockedScreen shows a fixed notice.
 */
package nl.melvinor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.security.SecureTokenStore
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent { MelvinorStaffApp() }
  }
}

// De app-toestand: opgeslagen sessie, wischeck bij de start en sessiecontrole per token.
@Composable
fun MelvinorStaffApp() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val secure = remember { SecureTokenStore(ctx) }
    val db = remember { OfflineStore(ctx) }
    val blocked = remember { mutableStateOf(false) }
    // Starts from the stored session, so a saved token skips login; null means no session is
    // saved.
    val token = remember { mutableStateOf(secure.load("session")) }
    val error = remember { mutableStateOf<String?>(null) }
    val mfaSetupNeeded = remember { mutableStateOf(false) }
    val me = remember { mutableStateOf<JSONObject?>(null) }
    val wipeChecked = remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once while the composable stays in the composition.
    LaunchedEffect(Unit) {
        val wipeRequest = MelvinorAppRemoteWipeRequest(ctx, db, secure)
        // The request runs on the IO dispatcher, and its boolean result decides whether the
        // blocked screen is shown.
        blocked.value = withContext(Dispatchers.IO) { wipeRequest() }
        wipeChecked.value = true
    }
    // The session is checked only after the wipe check, so a wiped device never reaches home.
    LaunchedEffect(token.value, wipeChecked.value) { if (wipeChecked.value) checkSession(secure, token, blocked, me, mfaSetupNeeded) }
    // remember caches the function built on the first composition, and it is invoked on every
    // recomposition. The state holders it captured are the same remembered instances, so later
    // changes reach it through them.
    remember { MelvinorAppContent(scope, secure, db, ctx, blocked, token, error, mfaSetupNeeded, me) }()
}

@Composable
fun LoginScreen(error: String?, onSubmit: (String, String, String) -> Unit) {
    // These fields survive recomposition but reset when the screen leaves the composition.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Melvinor", color = Navy, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Log in met je Melvinor-account.", fontSize = 14.sp)
        OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("E-mailadres") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Wachtwoord") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = { Text("Verificatiecode (indien ingesteld)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        error?.let { WarningBox(it) }
        // Email and code are trimmed; the password is passed exactly as typed, so any spaces in it
        // are kept.
        OrangeButton("Inloggen") { onSubmit(email.value.trim(), password.value, code.value.trim()) }
    }
}

// Koppelt de authenticator: sleutel ophalen en tonen, daarna de 6-cijferige code bevestigen.
@Composable
fun MfaScreen(token: String, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val err = remember { mutableStateOf<String?>(null) }
    val setup = remember { mutableStateOf<JSONObject?>(null) }
    val copied = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    // Keyed on token, so a new token reloads the setup data.
    LaunchedEffect(token) { loadMfaSetup(token, setup, err) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("Tweestapsverificatie instellen")
        // Uses the same cached-function pattern and is invoked with the Column scope as its
        // receiver.
        remember { MfaScreenColumnContent(context, err, setup, copied) }(this)
        OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = { Text("Verificatiecode") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        err.value?.let { WarningBox(it) }
        // Runs in the screen's coroutine scope, so the confirmation is cancelled if the screen
        // leaves the composition.
        OrangeButton("Bevestigen") { scope.launch { confirmMfaCode(onDone, token, code, err) } }
    }
}

/**
 * Offers no actions, so the user stays on this notice.
 */
@Composable
fun BlockedScreen() {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        SectionTitle("Toestel geblokkeerd")
        WarningBox("De gegevens op dit toestel zijn op afstand gewist. Neem contact op met kantoor.")
    }
}
