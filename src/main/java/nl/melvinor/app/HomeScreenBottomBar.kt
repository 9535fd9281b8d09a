/*
 * Draws the home screen's bottom bar as a composable callable object. It works out the highlighted
 * section from shared navigation state and hands DrillBottomBar a selector that rewrites that
 * state. The state holders are passed in and shared with the top bar. A selection here clears the
 * selected stop. Outside technician mode it also closes any open menu destination and bumps the
 * navigation revision.
 */
package nl.melvinor.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class HomeScreenBottomBar(
    private val technicianMode: Boolean,
    private val displayPlanner: Boolean,
    private val displayAdministration: Boolean,
    private val menuDestination: MutableState<String?>,
    private val section: MutableIntState,
    private val navigationRevision: MutableIntState,
    private val selectedStop: MutableState<JSONObject?>,
    private val completionStop: MutableState<JSONObject?>,
    private val completionAmendmentId: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // -1 marks no bottom section as selected while a menu destination is open
        val activeSection = if (menuDestination.value != null && !technicianMode) {
            -1
        } else {
            section.intValue
        }
        // Remembered with technicianMode as its key, so the selector is rebuilt only when that
        // flag changes.
        val selectSection = remember(technicianMode) {
            { nextSection: Int ->
                if (!technicianMode) {
                    menuDestination.value = null
                    // Incremented on every non-technician selection, even when the same section is
                    // picked again, for example 4 becomes 5.
                    navigationRevision.intValue = navigationRevision.intValue + 1
                }
                section.intValue = nextSection
                selectedStop.value = null
                // Section 2 keeps the completion stop and amendment id. Any other section, for
                // example 0, clears both.
                if (nextSection != 2) {
                    completionStop.value = null
                    completionAmendmentId.value = null
                }
            }
        }
        DrillBottomBar(
            selected = activeSection,
            planner = displayPlanner,
            administration = displayAdministration,
            onSelect = selectSection,
        )
    }
}
