package nl.melvinor.app

import org.json.JSONObject

/**
 * Pairs a user-facing title and explanation with a request path and JSON body.
 */
internal data class ResourceChange(
    val title: String,
    val explanation: String,
    val path: String,
    val body: JSONObject,
)
