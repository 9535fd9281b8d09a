/*
 * Builds the home screen's top bar as a composable callable object. It picks a title and the
 * highlighted top destination from the shared navigation state, and gives BrandTopBar a callback
 * that rewrites that state. The title is the label of the open menu destination, or else a
 * fallback based on role. The highlight follows a fixed priority: a selected stop first, then menu
 * destinations, then the section index, which is read differently for planner, administration and
 * plain views. Opening a known destination clears the selected stop and completion state and bumps
 * the navigation revision before it switches section or menu.
 */
package nl.melvinor.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class HomeScreenTopBar(
    private val destinations: List<AppDestination>,
    private val planner: Boolean,
    private val administration: Boolean,
    private val displayPlanner: Boolean,
    private val displayAdministration: Boolean,
    private val menuDestination: MutableState<String?>,
    private val selectedStop: MutableState<JSONObject?>,
    private val section: MutableIntState,
    private val navigationRevision: MutableIntState,
    private val completionStop: MutableState<JSONObject?>,
    private val completionAmendmentId: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        val active = menuDestination.value
        // With no matching destination, planner wins over administration. When both are true the
        // title is Beheer; when neither is true the title is null.
        val topTitle = destinations.firstOrNull { it.id == active }?.label
            ?: if (planner) "Beheer" else if (administration) "Administratie" else null
        val selectedSection = section.intValue
        // The branch order decides the result. Section 2 gives management for planners, overview
        // for administration-only users, and completion otherwise. A selected stop overrides
        // everything.
        val activeTopDestination = when {
            selectedStop.value != null -> "project"
            active == "crm" -> "crm"
            active == "planning" -> "planning"
            active == "projects" -> "projects"
            active == "administration" -> "finance"
            selectedSection == 3 -> "updates"
            displayPlanner && selectedSection == 2 -> "management"
            displayPlanner && selectedSection == 1 -> "live"
            (displayPlanner || displayAdministration) && selectedSection == 0 -> "overview"
            displayAdministration && selectedSection == 1 -> "finance"
            displayAdministration && selectedSection == 2 -> "overview"
            selectedSection == 2 -> "completion"
            selectedSection == 1 -> "projects"
            else -> "route"
        }
        // Remembered per destinations list. An id that is not in the list is ignored, so nothing
        // changes.
        val openDestination = remember(destinations) {
            { destinationId: String ->
                // Only known destinations reset the navigation state
                if (destinations.any { it.id == destinationId }) {
                    navigationRevision.intValue = navigationRevision.intValue + 1
                    selectedStop.value = null
                    completionStop.value = null
                    completionAmendmentId.value = null
                    // overview, management and more close the menu and set sections 0, 2 and 3.
                    // technician and my_projects open the technician menu at sections 0 and 1. Any
                    // other id becomes the menu destination and leaves the section as it is.
                    when (destinationId) {
                        "overview" -> {
                            section.intValue = 0
                            menuDestination.value = null
                        }

                        "management" -> {
                            section.intValue = 2
                            menuDestination.value = null
                        }

                        "technician" -> {
                            section.intValue = 0
                            menuDestination.value = "technician"
                        }

                        "my_projects" -> {
                            section.intValue = 1
                            menuDestination.value = "technician"
                        }

                        "more" -> {
                            section.intValue = 3
                            menuDestination.value = null
                        }

                        else -> {
                            menuDestination.value = destinationId
                        }
                    }
                }
            }
        }
        BrandTopBar(
            title = topTitle,
            destinations = destinations,
            activeTopDestination = activeTopDestination,
            onOpenDestination = openDestination,
        )
    }
}
