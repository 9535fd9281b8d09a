package nl.melvinor.app

import java.util.UUID
import org.json.JSONObject

/**
 * Pairs a user-facing title and explanation with a request path and JSON body, and the
 * idempotency key that every attempt to save this change sends.
 */
internal data class ResourceChange(
    val title: String,
    val explanation: String,
    val path: String,
    val body: JSONObject,
    val idempotencyKey: String = UUID.randomUUID().toString(),
)
