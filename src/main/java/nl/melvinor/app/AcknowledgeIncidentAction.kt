/*
 * Acknowledges one incident on the server, then puts a Dutch confirmation in notice and reloads
 * planning into the shared policy and incidents states. The call runs on the IO dispatcher; any
 * exception puts its message in notice instead.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

class AcknowledgeIncidentAction(
  private val token: String,
  private val incidentId: String?,
  private val notice: MutableState<String?>,
  private val scope: CoroutineScope,
  private val policy: MutableState<JSONObject?>,
  private val incidents: MutableState<JSONObject?>
) {
  suspend fun run() {
            try {
                withContext(Dispatchers.IO) {
                    // A null incidentId throws here and is caught below, so nothing is sent.
                    ApiClient.acknowledgeIncident(token, incidentId!!)
                }
                notice.value = "Melding in behandeling genomen."
                // Reached only after the call returns, so a failed acknowledgement never triggers
                // a refresh.
                refreshPlanning(scope, token, policy, incidents, notice)
            } catch (e: Exception) {
                // An exception without a message sets notice to null.
                notice.value = e.message
            }
  }
}
