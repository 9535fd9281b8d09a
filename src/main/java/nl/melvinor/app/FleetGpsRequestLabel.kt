/*
 * Shows a busy text while gpsRequestingEmployee matches this employeeId, which requestGpsRefresh
 * resets to null when done, and otherwise shows the request prompt.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.FleetGpsRequestLabel(
    employeeId: String,
    gpsRequestingEmployee: MutableState<String?>,
) {
    Text(
        if (gpsRequestingEmployee.value == employeeId) "GPS aanvragen…" else "Nieuwe GPS/ETA opvragen",
    )
}
