/*
 * Checks the update manifest for a newer release, downloads that release's APK into the cache
 * while hashing it, and hands the file to the system package installer. check() turns the
 * manifest's release object into a State. downloadVerified() needs that State's url and sha256,
 * and it returns the file only when the hash matches. offerInstall() takes that file, or first
 * sends the user to the settings screen that allows installs from this app. The object keeps
 * nothing between calls, so callers run the three steps in order themselves.
 */
package nl.melvinor.app.data.network

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import nl.melvinor.app.BuildConfig

/** In-app updates from the private channel: check, download with SHA-256 check, hand to the installer. */
object UpdateManager {
    /**
     * Result of check(): url and sha256 may be null, and downloadVerified() refuses a State that
     * lacks either.
     */
    data class State(
        val available: Boolean,
        val versionName: String,
        val mandatory: Boolean,
        val notes: String,
        val url: String?,
        val sha256: String? = null,
    )

    /** Only a release with a higher version code than this app counts as available. */
    fun check(): State? {
        /**
         * A manifest without a release object yields a not-available State with this app's own
         * version name; a release without version_code reads as 0 and so is never newer.
         */
        val release = ApiClient.updateManifest().optJSONObject("release")
            ?: return State(false, BuildConfig.VERSION_NAME, false, "", null)
        return State(
            available = release.optInt("version_code") > BuildConfig.VERSION_CODE,
            versionName = release.optString("version_name", BuildConfig.VERSION_NAME),
            mandatory = release.optBoolean("mandatory"),
            notes = release.optString("notes"),
            url = if (release.isNull("url")) null else release.getString("url"),
            sha256 = if (release.isNull("sha256")) null else release.getString("sha256"),
        )
    }

    /** A file whose SHA-256 differs from the release's is deleted and never offered. */
    fun downloadVerified(ctx: Context, update: State): File {
        val expected = update.sha256?.lowercase() ?: throw IllegalStateException("Update zonder SHA-256 controlewaarde")
        val connection = (URL(update.url ?: throw IllegalStateException("Update zonder downloadadres")).openConnection() as HttpURLConnection).apply {
            connectTimeout = 7000; readTimeout = 60000
        }
        // Only 2xx responses are read; any other status is thrown before a file is created.
        if (connection.responseCode !in 200..299) throw IllegalStateException("Update downloaden mislukt: HTTP ${connection.responseCode}")
        val file = File(ctx.cacheDir, "Melvinor-${update.versionName}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        connection.inputStream.use { input ->
            file.outputStream().use { out ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                    out.write(buffer, 0, count)
                }
            }
        }
        // Each byte becomes two lowercase hex digits, negative bytes as their unsigned value (-1
        // gives ff), to match the lowercased expected value.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != expected) {
            file.delete()
            throw IllegalStateException("Update afgekeurd: SHA-256 komt niet overeen")
        }
        return file
    }

    /** False when installs from this app are not allowed yet; the settings screen is opened instead. */
    fun offerInstall(ctx: Context, file: File): Boolean {
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}")))
            return false
        }
        // The authority must match the app's FileProvider entry, and the read grant below lets the
        // installer open the file in the cache.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return true
    }
}
