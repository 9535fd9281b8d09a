/*
 * Shows a loading text while loading is true and a refresh prompt otherwise, recomposing when that
 * state changes.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.FleetMapRefreshLabel(loading: MutableState<Boolean>) {
    Text(if (loading.value) "Gegevens laden…" else "Overzicht vernieuwen")
}
