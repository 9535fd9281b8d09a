package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun refreshUsers(
    token: String,
    users: MutableState<JSONObject>,
    notice: MutableState<String?>,
) {
    // Unlike refreshPlanning, success leaves notice untouched, and failure keeps the previous
    // users value.
    try {
        val json = withContext(Dispatchers.IO) { fetchUsers(token) }
        users.value = json
    } catch (e: Exception) {
        notice.value = e.message
    }
}
