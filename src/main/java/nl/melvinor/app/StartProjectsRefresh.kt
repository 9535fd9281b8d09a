/*
 * Delegates straight to refreshProjects with the same scope, token and state holders, adding no
 * logic of its own.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

suspend fun startProjectsRefresh(
    scope: CoroutineScope,
    token: String,
    projects: MutableState<JSONObject?>,
    error: MutableState<String>
) {
    refreshProjects(scope, token, projects, error)
}
