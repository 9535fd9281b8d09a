/*
 * Renders a Previous/Next row for paging through a JSON response. Each button writes the new page
 * number into pageState and launches a scroll back to the first list item on the given coroutine
 * scope. Previous is enabled only past page 1. Next is enabled only when the response's has_next
 * flag is true.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class RecordsDirectoryPagerItem(
    private val dataState: MutableState<JSONObject?>,
    private val pageState: MutableIntState,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val data = dataState.value
        // A loaded response without a "page" field yields 0, no response at all yields 1
        val page = data?.optInt("page") ?: 1
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The click uses the page captured at composition, so on page 3 it sets 2. With no
            // response the page is 1, and without a "page" field it is 0, so the button is
            // disabled in both cases.
            OutlinedButton(
                onClick = {
                    pageState.intValue = page - 1
                    coroutineScope.launch { listState.animateScrollToItem(0) }
                },
                modifier = Modifier.weight(1f),
                enabled = page > 1,
            ) {
                Text("Previous")
            }
            // Reads dataState again instead of data, and is disabled when there is no response or
            // has_next is missing.
            Button(
                onClick = {
                    pageState.intValue = page + 1
                    coroutineScope.launch { listState.animateScrollToItem(0) }
                },
                modifier = Modifier.weight(1f),
                enabled = dataState.value?.optBoolean("has_next") == true,
            ) {
                Text("Next")
            }
        }
    }
}
