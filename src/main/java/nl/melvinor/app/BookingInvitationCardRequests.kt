/*
 * Sends the booking-invitation create and revoke requests and writes each outcome into Compose
 * states that the caller owns. The create path first checks the price, dates and duration on the
 * caller's coroutine. It then posts on Dispatchers.IO and stores the returned url, a notice and an
 * incremented revision. Revoke clears the link instead. Both paths rethrow cancellation, and their
 * finally blocks clear busy along with the confirm or revoke state.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

/**
 * On success this clears the link, shows a notice and increments the revision. On any other
 * exception only the failure notice changes, so the current link stays visible. The finally block
 * clears busy and the pending revoke id on every outcome.
 */
private suspend fun revokeInvitation(id: String, token: String, linkState: MutableState<String?>, noticeState: MutableState<String?>, revisionState: MutableIntState, busyState: MutableState<Boolean>, revokeState: MutableState<String?>) { try { withContext(Dispatchers.IO) { ApiClient.request("/api/v1/planning/booking-invitations/$id/revoke", "POST", JSONObject(), token) }; setLink(linkState, null); setNotice(noticeState, "Uitnodiging ingetrokken."); setRevision(revisionState, currentRevision(revisionState) + 1) } catch (cause: CancellationException) { throw cause } catch (_: Exception) { setNotice(noticeState, "Intrekken kon niet worden bevestigd. Vernieuw de status.") } finally { setBusy(busyState, false); setRevoke(revokeState, null) } }
/**
 * Passes path and token by name, so ApiClient.request's other parameters keep their defaults.
 */
fun requestData(path: String, token: String): JSONObject = ApiClient.request(path = path, token = token)
fun requestMe(token: String): JSONObject = ApiClient.me(token)
fun postBookingLink(path: String, body: JSONObject, token: String): JSONObject = ApiClient.request(path, "POST", body, token)

/**
 * The create request of BookingInvitationCard's confirmation dialog, on the caller's states: the
 * price becomes whole cents, malformed numbers or dates land in the failure notice, and busy and
 * confirm are reset on every outcome.
 */
fun createBookingInvitation(scope: CoroutineScope, busyState: MutableState<Boolean>, priceState: MutableState<String>, earliestState: MutableState<String>, latestState: MutableState<String>, serviceState: MutableState<String>, houseState: MutableState<String>, additionState: MutableState<String>, durationState: MutableState<String>, descriptionState: MutableState<String>, agreedState: MutableState<Boolean>, path: String, token: String, linkState: MutableState<String?>, noticeState: MutableState<String?>, revisionState: MutableIntState, confirmState: MutableState<Boolean>) {
    // Set before launching so the Maken and Annuleren buttons are disabled from the next
    // recomposition.
    setBusy(busyState, true)
    scope.launch {
        try {
            // A comma is accepted as the decimal separator: "12,50" becomes 12.50, then 1250
            // cents. Input like "12.345" (1234.5 cents) or an amount beyond Int range makes
            // intValueExact throw, which leads to the failure notice.
            val cents = BigDecimal(priceState.value.replace(",", ".")).movePointRight(2).intValueExact()
            // Both dates are parsed only to reject non-ISO text such as "1-2-2024". The original
            // strings are what gets sent.
            LocalDate.parse(earliestState.value)
            LocalDate.parse(latestState.value)
            // durationState.toInt() throws on empty or non-integer text, which is handled like any
            // other validation failure.
            val request = JSONObject().put("service_code", serviceState.value).put("house_number", houseState.value)
                .put("house_number_addition", additionState.value).put("duration_minutes", durationState.value.toInt())
                .put("agreed_amount_cents", cents).put("scope_description", descriptionState.value).put("price_agreed", agreedState.value)
                .put("earliest_date", earliestState.value).put("latest_date", latestState.value)
            // Only the network call leaves the launching coroutine's dispatcher. The state writes
            // that follow run back on it.
            val created = withContext(Dispatchers.IO) { postBookingLink(path, request, token) }
            // getString throws if "url" is missing, so the link, notice and revision stay
            // untouched and the failure notice is shown.
            setLink(linkState, created.getString("url"))
            // optString yields an empty string for missing fields, so the notice can have blanks
            // but never fails.
            setNotice(noticeState, "Link gemaakt voor ${created.optString("customer_email")}. Geldig tot ${created.optString("expires_at")}. Er is geen e-mail verzonden.")
            // The read and the write both happen here, so each successful call increases the
            // counter by exactly one.
            setRevision(revisionState, currentRevision(revisionState) + 1)
        } catch (cause: CancellationException) { throw cause } catch (_: Exception) {
            setNotice(noticeState, "De link kon niet worden bevestigd. Controleer prijs, periode en het projectadres.")
        } finally { setBusy(busyState, false); setConfirm(confirmState, false) }
    }
}

/**
 * One-line accessors, each reading or writing a single state value.
 */
fun setLink(state: MutableState<String?>, value: String?) { state.value = value }
fun setNotice(state: MutableState<String?>, value: String) { state.value = value }
fun setRevision(state: MutableIntState, value: Int) { state.intValue = value }
fun currentRevision(state: MutableIntState): Int = state.intValue
fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setRevoke(state: MutableState<String?>, value: String?) { state.value = value }
fun setConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun isBusy(state: MutableState<Boolean>): Boolean = state.value
fun isExpanded(state: MutableState<Boolean>): Boolean = state.value
