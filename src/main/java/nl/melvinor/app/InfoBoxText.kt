/*
 * Shows one line of text behind an info symbol, padded 12 dp, in Navy at 12 sp, inside a Column.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.InfoBoxText(text: String) {
    Text("ℹ  $text", modifier = Modifier.padding(12.dp), color = Navy, fontSize = 12.sp)
}
