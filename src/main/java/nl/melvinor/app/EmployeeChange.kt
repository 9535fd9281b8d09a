/*
 * Holds one pending edit: display texts plus the request path, method and JSON body.
 */
package nl.melvinor.app

import org.json.JSONObject

internal data class EmployeeChange(
    val title: String,
    val effect: String,
    val path: String,
    val method: String,
    val body: JSONObject
)
