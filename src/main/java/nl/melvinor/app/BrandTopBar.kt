/*
 * Draws the app's top bar and its two pop-ups. The left column stacks the wordmark image and an
 * optional title and takes all spare width, pushing the help and menu buttons to the right edge.
 * The menu lists every destination given and, on a pick, closes itself before passing that
 * destination's id to onOpenDestination. The help dialog looks up its topic from
 * activeTopDestination each time it opens and shows the topic's purpose, steps and effect. Both
 * pop-ups keep their open flags in local state, so each resets when the bar leaves composition.
 */
package nl.melvinor.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Navy bar with the wordmark and the screen title, the question mark for the help topic of the
 * active screen and the three dots for the destinations.
 */
@Composable
fun BrandTopBar(title: String?, destinations: List<AppDestination>, activeTopDestination: String?, onOpenDestination: (String) -> Unit) {
    val menuOpen = remember { mutableStateOf(false) }
    val helpOpen = remember { mutableStateOf(false) }
    // Starts at 16 dp but ends at 4 dp, since the icon button at the end brings its own touch
    // padding.
    Row(Modifier.fillMaxWidth().background(Navy).padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Image(painterResource(R.drawable.melvinor_header_wordmark), "Melvinor")
            // With a null title only the wordmark is shown.
            title?.let { Text(it, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        }
        TextButton({ helpOpen.value = true }) { Text("?", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        Box {
            IconButton({ menuOpen.value = true }) { Icon(Icons.Default.MoreVert, "Omgevingen", tint = Color.White) }
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                destinations.forEach { destination ->
                    DropdownMenuItem(text = { Text(destination.label) }, onClick = { menuOpen.value = false; onOpenDestination(destination.id) })
                }
            }
        }
    }
    if (helpOpen.value) {
        // A null active destination is passed to helpTopic as an empty string.
        val topic = helpTopic(activeTopDestination.orEmpty())
        AlertDialog(
            onDismissRequest = { helpOpen.value = false },
            confirmButton = { TextButton({ helpOpen.value = false }) { Text("Sluiten") } },
            title = { Text(topic.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(topic.purpose)
                    Text(topic.steps)
                    // The effect line is drawn smaller and grey under the purpose and the steps.
                    Text(topic.effect, color = Color.DarkGray, fontSize = 13.sp)
                }
            },
        )
    }
}
