package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient
import org.json.JSONObject

class PlanningOptionsRequest(
  private val token: String,
  private val incidentId: String?
) {
  suspend operator fun invoke(): JSONObject {
            // A null incidentId throws to the caller before any request.
            return ApiClient.planningOptions(token, incidentId!!)
  }
}
