/*
 * Reads the bundled netherlands.json asset on Dispatchers.IO and turns its rings array into a list
 * of polygons, each a list of coordinate pairs; missing keys or short arrays throw JSONException.
 */
package nl.melvinor.app

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun loadNetherlandsRings(context: Context): List<List<Pair<Double, Double>>> = withContext(Dispatchers.IO) {
    val json = context.assets.open("netherlands.json").bufferedReader().use { JSONObject(it.readText()) }
    val rings = json.getJSONArray("rings")
    (0 until rings.length()).map { r ->
        val ring = rings.getJSONArray(r)
        (0 until ring.length()).map { p ->
            val pt = ring.getJSONArray(p)
            // Keeps the stored order, with element 0 first and element 1 second.
            pt.getDouble(0) to pt.getDouble(1)
        }
    }
}
