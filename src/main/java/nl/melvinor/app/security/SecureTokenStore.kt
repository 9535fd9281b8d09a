package nl.melvinor.app.security

import android.content.Context

/**
 * Keeps the session token ("session") and the device-control token ("device_control") in the
 * app's private preferences, apart from the offline data.
 */
class SecureTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("melvinor_secure", Context.MODE_PRIVATE)

    fun save(key: String, value: String) { prefs.edit().putString(key, value).commit() }

    fun load(key: String): String? = prefs.getString(key, null)

    fun remove(key: String) { prefs.edit().remove(key).commit() }
}
