package nl.melvinor.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

/**
 * Cancellation is rethrown so it ends the coroutine instead of showing the failure notice. The
 * finally block resets busy and revoke state on success, failure or cancellation. Only success
 * clears the link and bumps the revision.
 */
private suspend fun revokeInvitation(id: String, token: String, linkState: MutableState<String?>, noticeState: MutableState<String?>, revisionState: MutableIntState, busyState: MutableState<Boolean>, revokeState: MutableState<String?>) { try { withContext(Dispatchers.IO) { ApiClient.request("/api/v1/planning/booking-invitations/$id/revoke", "POST", JSONObject(), token) }; setLink(linkState, null); setNotice(noticeState, "Uitnodiging ingetrokken."); setRevision(revisionState, currentRevision(revisionState) + 1) } catch (cause: CancellationException) { throw cause } catch (_: Exception) { setNotice(noticeState, "Intrekken kon niet worden bevestigd. Vernieuw de status.") } finally { setBusy(busyState, false); setRevoke(revokeState, null) } }
private fun requestData(path: String, token: String): JSONObject = ApiClient.request(path = path, token = token)
private fun requestMe(token: String): JSONObject = ApiClient.me(token)
