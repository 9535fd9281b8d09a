/*
 * Asks the server whether a remote wipe is requested and, if so, signs out, stops location
 * tracking and clears local data and files before acknowledging it. Calls are synchronized on the
 * object, so two checks cannot wipe at the same time.
 */
package nl.melvinor.app

import android.content.Context
import android.content.Intent

import java.io.File

import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import nl.melvinor.app.security.SecureTokenStore

object RemoteWipe {
    @Synchronized
    fun check(context: Context, db: OfflineStore, secure: SecureTokenStore): Boolean {
        // Without a stored control token, or if the status call fails, nothing is wiped and false
        // is returned.
        val controlToken = secure.load("device_control") ?: return false
        val pending = try {
            ApiClient.deviceControlStatus(controlToken).optBoolean("wipe_requested")
        } catch (e: Exception) {
            return false
        }
        if (!pending) return false
        // The session is removed before any clearing step, so the user is signed out even if later
        // steps fail.
        secure.remove("session")
        context.stopService(Intent(context, LocationTrackingService::class.java))
        // A failure here still returns true, but it skips the acknowledgement and keeps the
        // control token, so a later check repeats the wipe if the server still requests it.
        return try {
            db.clearOperationalData()
            // The wipe is acknowledged only after every directory has been removed
            listOfNotNull(File(context.filesDir, "pending-media"), context.cacheDir, context.externalCacheDir)
                .forEach { if (it.exists() && !it.deleteRecursively()) return true }
            ApiClient.wipeAck(controlToken)
            secure.remove("device_control")
            true
        } catch (e: Exception) {
            true
        }
    }
}
