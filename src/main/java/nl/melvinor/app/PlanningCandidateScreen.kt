package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * optString yields the literal "null" for JSON nulls, so that text and blanks both become empty.
 */
private fun cleanJson(value: String?) = value?.takeIf { it.isNotBlank() && it != "null" }.orEmpty()
private val plannerZone = ZoneId.of("Europe/Amsterdam")
private val plannerTime = DateTimeFormatter.ofPattern("EEE d MMM HH:mm")
/**
 * Accepts offsets written with a space instead of "T", falls back to Instant parsing, and returns
 * the input unchanged when neither parses.
 */
private fun localPlannerTime(value: String) = runCatching {
    OffsetDateTime.parse(value.replace(" ", "T")).atZoneSameInstant(plannerZone).format(plannerTime)
}.recoverCatching {
    Instant.parse(value).atZone(plannerZone).format(plannerTime)
}.getOrDefault(value)

@Composable
private fun PlanningCandidateCard(content: @Composable ColumnScope.() -> Unit) =
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }

/**
 * Skips null and blank entries, so result indices can differ from the array's.
 */
private fun JSONArray.strings() =
    (0 until length()).mapNotNull { cleanJson(optString(it)).takeIf { value -> value.isNotBlank() } }

private fun JSONObject.stringList(name: String) = optJSONArray(name)?.strings().orEmpty()
