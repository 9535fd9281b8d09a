package nl.melvinor.app

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
private fun DrillBottomBarIcon(label: String, section: Int, index: Int) {
    // Labels not listed here fall back to the projects icon.
    val resourceId = when (label) { "Home" -> R.drawable.ic_nav_home; "Route" -> R.drawable.ic_nav_route; "Meer" -> R.drawable.ic_nav_more; "Live" -> R.drawable.ic_nav_location; "Opleveren" -> R.drawable.ic_nav_complete; "Facturen" -> R.drawable.ic_nav_invoice; "Beheer" -> R.drawable.ic_nav_settings; else -> R.drawable.ic_nav_projects }
    // The icon is orange when its index matches the selected section and gray otherwise. It has no
    // content description.
    Icon(painterResource(resourceId), null, Modifier.size(24.dp), if (section == index) Orange else Color.Gray)
}
