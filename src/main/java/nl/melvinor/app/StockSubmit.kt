/*
 * Groups a path, a method, a JSON body and a summary string into one value.
 */
package nl.melvinor.app

import org.json.JSONObject

data class StockSubmit(val path: String, val method: String, val body: JSONObject, val summary: String)
