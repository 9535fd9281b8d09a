/*
 * Bundles a request path, HTTP method and JSON body with a title and an effect text.
 */
package nl.melvinor.app

import org.json.JSONObject

data class AccountSubmit(val path: String, val method: String, val body: JSONObject, val title: String, val effect: String)
