/*
 * Builds a device self-check screen that runs local and backend checks and shows each result as a
 * card. runChecks first collects the synchronous local checks from localChecks, then calls three
 * ApiClient endpoints in turn on the IO dispatcher. It adds one card per endpoint, or a single
 * failure card if any call throws. The composable's remembered state is the only link between that
 * coroutine and the UI. busy blocks overlapping runs and disables the retry button, and runs start
 * automatically per token and again on demand.
 */
package nl.melvinor.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient

@Composable
fun DeviceCheckScreen(token: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var checks by remember { mutableStateOf<List<DeviceCheck>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    var userName by remember { mutableStateOf("") }
    var latestVersion by remember { mutableStateOf("") }

    // The nested function closes over the remembered state and scope. checks is assigned only in
    // the finally block, so the list switches from the old set to the new one with no partial
    // state in between.
    fun runChecks() {
        // busy is set on the calling thread before the coroutine is launched, so a second click or
        // effect call that arrives first returns here instead of starting a parallel run.
        if (busy) return
        busy = true
        notice = null
        scope.launch {
            // The local checks run before any network work and always contribute ten entries. A
            // finished run therefore shows 13 cards on success (10 + 3) or 11 on failure (10 + 1).
            val local = localChecks(context).toMutableList()
            try {
                // The three calls run one after another. If any of them throws, the later calls
                // are skipped and none of the earlier results are used.
                val result = withContext(Dispatchers.IO) {
                    val contract = ApiClient.contract()
                    val me = ApiClient.me(token)
                    val manifest = ApiClient.updateManifest()
                    Triple(contract, me, manifest)
                }
                val contractVersion = result.first.optString("contract_version")
                val contractOk = contractVersion.isNotBlank()
                // The email is used only when display_name is absent. A display_name that is
                // present but empty leaves userName blank, which fails the session check below.
                userName = result.second.optString("display_name", result.second.optString("email"))
                val release = result.third.optJSONObject("release")
                // A missing release object leaves latestVersion empty, which the manifest card
                // shows as "geen release".
                latestVersion = release?.optString("version_name").orEmpty()
                local += DeviceCheck("HTTPS API bereikbaar", contractOk, "Contract $contractVersion")
                local += DeviceCheck("Ingelogde sessie geldig", userName.isNotBlank(), userName.ifBlank { "Geen gebruikersnaam ontvangen" })
                local += DeviceCheck("Update-manifest bereikbaar", release != null, "Actueel aangeboden: ${latestVersion.ifBlank { "geen release" }}")
                notice = "Automatische toestelcontrole voltooid. Handmatige touch-, camera-, GPS- en offlineproeven blijven nodig."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On this path userName and latestVersion keep whatever values they held from an
                // earlier run.
                local += DeviceCheck("HTTPS/API-sessie", false, error.message ?: "Verbindingstest mislukt")
                notice = "Niet alle netwerkcontroles konden worden uitgevoerd."
            } finally {
                checks = local
                busy = false
            }
        }
    }

    // Runs on first composition and whenever token changes. runChecks launches in the remembered
    // scope rather than in this effect's coroutine, so a token change does not cancel a run in
    // progress. If a run is still busy, the new call returns at the guard.
    LaunchedEffect(token) { runChecks() }

    // Recomputed from the current list on each recomposition; for example, 9 passing out of 13
    // shows "9/13 groen".
    val okCount = checks.count { it.ok }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Toestelcontrole", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Melvinor 0.1.83 · code 83")
        Text("Deze controle helpt bij fysieke acceptatie, maar sluit de livegang-blocker niet automatisch.")
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Hidden until the first run reaches its finally block, since checks starts empty.
        if (checks.isNotEmpty()) Text("Automatisch: $okCount/${checks.size} groen", fontWeight = FontWeight.Bold)
        notice?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        checks.forEach { check ->
            OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        (if (check.ok) "✓ " else "⚠ ") + check.label,
                        color = if (check.ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Bold
                    )
                    Text(check.detail, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Button(onClick = { runChecks() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Controle opnieuw uitvoeren")
        }
        // Opens the system details page for this app's own package, where its permissions can be
        // changed. The cards update only when the checks are run again.
        OutlinedButton(onClick = {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
            )
        }, modifier = Modifier.fillMaxWidth()) { Text("App-rechten openen") }
        OutlinedButton(onClick = {
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }, modifier = Modifier.fillMaxWidth()) { Text("Locatie-instellingen openen") }
        HorizontalDivider()
        Text("Nog handmatig testen", fontWeight = FontWeight.Bold)
        Text(
            "• Inloggen en MFA waar van toepassing\n" +
                "• Planner-schermen en touchbediening\n" +
                "• Bel-, e-mail- en SMS-composeactie\n" +
                "• Automatische SMS bewust aan/uit zetten en Android SMS-machtiging controleren\n" +
                "• Klant uitsluiten en terugbeltaak opslaan\n" +
                "• Camera: foto maken en uploaden\n" +
                "• GPS/foreground tracking tijdens route\n" +
                "• Offline werken, opnieuw online komen en synchroniseren\n" +
                "• Update via beveiligde browserdownload van vorige versie naar deze versie"
        )
    }
}

/**
 * True only for PERMISSION_GRANTED; any other result counts as missing.
 */
private fun permission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * An intent that no activity can handle resolves to null and fails the check.
 */
private fun hasHandler(context: Context, intent: Intent): Boolean =
    intent.resolveActivity(context.packageManager) != null

/**
 * Builds the ten local checks in display order from permissions, system features and intent
 * resolution. It does no network I/O, so it can run on the calling thread.
 */
private fun localChecks(context: Context): List<DeviceCheck> {
    val packageManager = context.packageManager
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Either the GPS or the network provider being enabled is enough, and any exception from the
    // query counts as location off.
    val location = runCatching {
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }.getOrDefault(false)
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions report it as
    // granted.
    val notification = if (Build.VERSION.SDK_INT >= 33) {
        permission(context, Manifest.permission.POST_NOTIFICATIONS)
    } else true
    return listOf(
        DeviceCheck("Vaste HTTPS API", true, ApiClient.BASE_URL),
        DeviceCheck(
            "Cleartext niet nodig",
            ApiClient.BASE_URL.startsWith("https://"),
            "App gebruikt alleen de vaste HTTPS-origin"
        ),
        DeviceCheck(
            "Telefoon/dialer",
            hasHandler(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:+31100000000"))),
            "Nodig voor direct klant bellen"
        ),
        DeviceCheck(
            "E-mailapp",
            hasHandler(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:test@example.invalid"))),
            "Nodig voor direct klant mailen"
        ),
        DeviceCheck(
            "SMS-app",
            hasHandler(context, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+31100000000"))),
            "Fallback voor handmatig klantbericht"
        ),
        DeviceCheck(
            "SMS-machtiging",
            permission(context, Manifest.permission.SEND_SMS),
            "Voor automatische ETA-klantberichten via de SIM tijdens een actieve route"
        ),
        DeviceCheck(
            "Camera beschikbaar",
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
                hasHandler(context, Intent(MediaStore.ACTION_IMAGE_CAPTURE)),
            "Voor werkfoto's"
        ),
        DeviceCheck(
            "Locatierechten",
            permission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                permission(context, Manifest.permission.ACCESS_COARSE_LOCATION),
            "Voor route/GPS"
        ),
        DeviceCheck("Locatievoorziening aan", location, "GPS of netwerklocatie moet actief zijn"),
        DeviceCheck("Notificatierecht", notification, "Voor foreground-, werk- en klantberichtmeldingen")
    )
}
