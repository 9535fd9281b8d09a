/*
 * Passes every argument straight to refreshFinance and adds no logic, so the results land in the
 * finance and notice state.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal fun financeRefresh(scope: CoroutineScope, token: String, finance: MutableState<JSONObject?>, notice: MutableState<String?>) = refreshFinance(scope, token, finance, notice)
