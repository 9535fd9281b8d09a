/*
 * Shows a text button with the caller's content whose tap clears the shared resolve target.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun ClearResolveTargetButtonContent(
    resolveTarget: MutableState<JSONObject?>,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton({
        // Setting null is the tap's only effect; nothing is sent to the server.
        resolveTarget.value = null
    },
        content = content,
    )
}
