/*
 * Renders the authenticator setup step: instructions, a link to the authenticator's store page,
 * the secret taken from the setup JSON with a copy button, and a prompt for the six-digit code.
 * The three MutableState fields are shared with the caller. setup is only read, for the secret.
 * err and copied are written by the click handlers, and writing them drives recomposition.
 */
package nl.melvinor.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class MfaScreenColumnContent(
    private val context: Context,
    private val err: MutableState<String?>,
    private val setup: MutableState<JSONObject?>,
    private val copied: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text("Gebruik Google Authenticator", color = Navy, fontWeight = FontWeight.Bold)
        Text("Voeg in Google Authenticator een account toe via + en Instelsleutel invoeren. Plak de sleutel en kies Op basis van tijd.", fontSize = 14.sp)

        // If no activity can open the store link, the exception is caught and a Dutch hint goes
        // into err instead of crashing.
        val onOpenStore: () -> Unit = {
            try {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.authenticator2"),
                    )
                )
            } catch (e: ActivityNotFoundException) {
                err.value = "Open de Play Store en zoek Google Authenticator van Google LLC."
            }
        }
        TextButton(onClick = onOpenStore) { Text("Open Google Authenticator") }

        // The placeholder shows only while setup is null. Once it is loaded, optString yields an
        // empty string for a missing key, so the placeholder is not shown.
        val secret = setup.value?.optString("secret") ?: "Laden…"
        LabelValue("Geheime sleutel", secret)

        val onCopy: () -> Unit = {
            val secret = setup.value?.optString("secret").orEmpty()
            if (secret.isNotBlank()) {
                try {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("Melvinor authenticator", secret).apply {
                            // Flags the clip as sensitive through this extras key so the system
                            // can hide its preview. It is set before the clip is handed to the
                            // clipboard.
                            description.extras = PersistableBundle().apply {
                                putBoolean("android.content.extra.IS_SENSITIVE", true)
                            }
                        },
                    )
                    // Nothing here resets copied, so the label keeps saying the key was copied.
                    copied.value = true
                } catch (e: SecurityException) {
                    err.value = "Kopiëren is niet toegestaan op dit toestel."
                }
            }
        }
        // The button is enabled only when a non-blank secret exists, the same condition that
        // onCopy checks.
        Button(
            onClick = onCopy,
            modifier = Modifier.fillMaxWidth(),
            enabled = !setup.value?.optString("secret").isNullOrBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = Orange),
        ) { Text(if (copied.value) "Sleutel gekopieerd" else "Kopieer sleutel") }

        Text("Vul hieronder de 6-cijferige code uit Google Authenticator in.", fontSize = 14.sp)
    }
}
