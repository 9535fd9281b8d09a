/*
 * Draws the four-item bottom navigation bar: the role flags pick the labels, each label is mapped
 * to a drawable, and the selected index drives both the item's selected state and the orange icon
 * tint.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Picks the icon by exact label text; labels with no case of their own, such as "Projecten" and
 * "Overzicht", fall through to the projects icon.
 */
@Composable
private fun DrillBottomBarIcon(label: String, selectedSection: Int, index: Int) {
    val resourceId = when (label) { "Home" -> R.drawable.ic_nav_home; "Route" -> R.drawable.ic_nav_route; "Meer" -> R.drawable.ic_nav_more; "Live" -> R.drawable.ic_nav_location; "Opleveren" -> R.drawable.ic_nav_complete; "Facturen" -> R.drawable.ic_nav_invoice; "Beheer" -> R.drawable.ic_nav_settings; else -> R.drawable.ic_nav_projects }
    // The tint is orange only when this item's index equals the selected section, so an
    // out-of-range index greys every icon.
    Icon(painterResource(resourceId), null, Modifier.size(24.dp), if (selectedSection == index) Orange else Color.Gray)
}

/**
 * Four sections; planners see Home, Live, Beheer, administration Home, Facturen, Overzicht, and
 * everyone else the technician sections. Meer is always section 3.
 */
@Composable
fun DrillBottomBar(selected: Int, planner: Boolean, administration: Boolean, onSelect: (Int) -> Unit) {
    // Planner is checked first, so a user flagged as both planner and administration gets the
    // planner sections.
    val labels = when {
        planner -> listOf("Home", "Live", "Beheer", "Meer")
        administration -> listOf("Home", "Facturen", "Overzicht", "Meer")
        else -> listOf("Route", "Projecten", "Opleveren", "Meer")
    }
    NavigationBar(containerColor = Color.White) {
        // The position in the list is the section number passed to onSelect, so reordering labels
        // renumbers the sections.
        labels.forEachIndexed { index, label ->
            NavigationBarItem(selected = selected == index, onClick = { onSelect(index) }, icon = { DrillBottomBarIcon(label, selected, index) }, label = { Text(label) })
        }
    }
}
