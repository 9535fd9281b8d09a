/*
 * Copies the bundled manual PDF from assets into the cache directory and exposes it through a
 * FileProvider content URI. It then opens a system chooser to send it. The shared error state
 * reports the outcome: it is cleared on success and set to a Dutch message for each caught failure
 * kind.
 */
package nl.melvinor.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openManualPdf(context: Context, error: MutableState<String?>) {
    try {
        // Copy the bundled PDF into the cache so it can be shared through the FileProvider
        val cached = withContext(Dispatchers.IO) {
            val file = File(context.cacheDir, "Melvinor-Installatie-en-eerste-inlog.pdf")
            // Each call overwrites any earlier copy. use closes both streams even when copying
            // throws.
            context.assets.open("Melvinor-Installatie-en-eerste-inlog.pdf").use { input -> file.outputStream().use { out -> input.copyTo(out) } }
            file
        }
        // The authority is the package name plus ".files" and must match a provider declared for
        // this app.
        val shareUri = FileProvider.getUriForFile(context, context.packageName + ".files", cached)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, shareUri)
            clipData = ClipData.newRawUri("Melvinor handleiding", shareUri)
            // The chosen app reads the content URI through this temporary read grant, which also
            // covers the URI in clipData.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareIntent, "Handleiding openen of opslaan"))
        // Clears a message left by an earlier failed attempt.
        error.value = null
    } catch (_: IOException) {
        error.value = "De handleiding kon niet worden geopend. Probeer het opnieuw."
    } catch (_: ActivityNotFoundException) {
        error.value = "Er is geen app beschikbaar om de PDF te openen of op te slaan."
    } catch (_: SecurityException) {
        error.value = "Het delen van de handleiding is niet toegestaan op dit toestel."
    }
}
