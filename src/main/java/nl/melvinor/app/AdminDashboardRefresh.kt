/*
 * Routes a dashboard refresh by part name to one loader call, passing it the scope, token and that
 * part's state holders; an unmatched name refreshes nothing.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Reloads the dashboard data that belongs to the selected part.
internal fun adminDashboardRefresh(
    part: String,
    scope: CoroutineScope,
    token: String,
    policy: MutableState<JSONObject?>,
    incidents: MutableState<JSONObject?>,
    notice: MutableState<String?>,
    isAdmin: Boolean,
    users: MutableState<JSONObject>,
    aftercare: MutableState<JSONObject>,
) {
    // Policy, incidents and reporting all share the planning reload, which receives both the
    // policy and incidents holders.
    if (part == "policy" || part == "incidents" || part == "reporting") refreshPlanning(scope, token, policy, incidents, notice)
    // The admin flag is passed on to refreshUsers, not checked here.
    if (part == "users") refreshUsers(isAdmin, scope, token, users, notice)
    if (part == "aftercare") refreshAftercare(scope, token, aftercare, notice)
}
