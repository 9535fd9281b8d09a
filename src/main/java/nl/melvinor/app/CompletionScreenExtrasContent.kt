/*
 * Renders two optional text fields for extra work and its indicative price, followed by a small
 * gray note. Typing writes straight into the MutableState objects passed in, so the caller owns
 * the values and reads them from there.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CompletionScreenExtrasContent(
    private val extraDescription: MutableState<String>,
    private val extraPrice: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        OutlinedTextField(
            value = extraDescription.value,
            onValueChange = { extraDescription.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Extra werk (optioneel)") },
        )
        Spacer(Modifier.height(6.dp))
        // The price is kept as raw text: nothing here parses it or limits it to digits, so the
        // caller gets exactly what was typed.
        OutlinedTextField(
            value = extraPrice.value,
            onValueChange = { extraPrice.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Indicatieve prijs (optioneel)") },
        )
        Text(
            "Extra werk en prijzen worden altijd door administratie gecontroleerd.",
            color = Color.Gray,
            fontSize = 11.sp,
        )
    }
}
