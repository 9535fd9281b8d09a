package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * On failure the previous aftercare value stays and notice receives the exception message, which
 * may be null.
 */
suspend fun refreshAftercare(token: String, aftercare: MutableState<JSONObject>, notice: MutableState<String?>) {
    try {
        val json = withContext(Dispatchers.IO) { fetchAftercare(token) }
        aftercare.value = json
    } catch (e: Exception) {
        notice.value = e.message
    }
}
