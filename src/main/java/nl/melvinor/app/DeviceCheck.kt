/*
 * Records one named check's pass or fail result with a detail text.
 */
package nl.melvinor.app

data class DeviceCheck(val label: String, val ok: Boolean, val detail: String)
