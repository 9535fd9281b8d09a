/*
 * Renders one list row as a clickable outlined card for a JSONObject item, and hands the card body
 * to DirectoryRecordContent along with the appointments and projects flags. Clicking the card
 * toggles the shared selected state between this item and null.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

class RecordsDirectoryItem(
    private val items: List<Any?>,
    private val selectedState: MutableState<Any?>,
    private val appointments: Boolean,
    private val projects: Boolean
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws ClassCastException if the entry at this index is not a JSONObject.
        val item: JSONObject = items[index] as JSONObject

        // Keyed on the state and the item, so the click lambda is rebuilt only when either of them
        // changes.
        val onClick: () -> Unit =
            remember(selectedState, item) { { toggleSelection(item, selectedState) } }
        val modifier: Modifier = Modifier.fillMaxWidth()

        OutlinedCard(
            onClick = onClick,
            modifier = modifier,
        ) {
            DirectoryRecordContent(
                item,
                appointments,
                projects
            )
        }
    }
}

/** Selects the item, or clears the selection when it is already selected. */
private fun toggleSelection(item: JSONObject, selected: MutableState<Any?>) {
    selected.value = if (selected.value == item) null else item
}
