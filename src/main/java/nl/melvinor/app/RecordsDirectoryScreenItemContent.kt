/*
 * Renders a filter panel for a records directory as a lazy list item, where edits go into a draft
 * set of filters that has no effect until it is applied. Each control writes a copy of draft with
 * one field changed, and facets supplies the options for most choice fields. The appointments and
 * projects flags pick one of three modes, and appointments wins when both are set. The mode
 * changes the period hint, the 7-day range, which choices appear and the attention options. The
 * refresh button passes draft, applied, page, revision and the error state to
 * applyRecordsDirectoryFilters, while reset restores the defaults directly.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.time.LocalDate

/**
 * Holds the shared states rather than owning them, so the caller that reads applied, page and
 * revision sees every change made here.
 */
private class RecordsDirectoryScreenItemContent(
    private val appointments: Boolean,
    private val projects: Boolean,
    private val draft: MutableState<DirectoryFilters>,
    private val facets: JSONObject?,
    private val applied: MutableState<DirectoryFilters>,
    private val page: MutableIntState,
    private val today: LocalDate,
    private val loading: MutableState<Boolean>,
    private val inputError: MutableState<String?>,
    private val revision: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Periode", fontWeight = FontWeight.Bold)
            // The if/else chain checks appointments first, so a caller passing both flags gets
            // appointment wording.
            Text(
                if (appointments) "Op afspraakdatum, Nederlandse tijd."
                else if (projects) "Op aanmaakdatum van het project, Nederlandse tijd."
                else "Op ontvangstdatum in het platform, Nederlandse tijd.",
                style = MaterialTheme.typography.bodySmall
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Empty from and until strings clear the period filter in draft only.
                TextButton(onClick = { draft.value = draft.value.copy(from = "", until = "") }) { Text("Alles") }
                // Both ends get the same date, so the period covers the single day of today.
                TextButton(onClick = { draft.value = draft.value.copy(from = today.format(directoryDateFormat), until = today.format(directoryDateFormat)) }) { Text("Vandaag") }
                // Appointments look a week ahead, other records a week back
                TextButton(onClick = {
                    val start = if (appointments) today else today.minusDays(6)
                    val end = if (appointments) today.plusDays(6) else today
                    draft.value = draft.value.copy(from = start.format(directoryDateFormat), until = end.format(directoryDateFormat))
                }) { Text("7 dagen") }
            }
            // Each field keeps at most 10 characters, so longer pasted text is cut. Nothing here
            // validates the date itself.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(draft.value.from, { draft.value = draft.value.copy(from = it.take(10)) }, modifier = Modifier.weight(1f), label = { Text("Vanaf") }, singleLine = true)
                OutlinedTextField(draft.value.until, { draft.value = draft.value.copy(until = it.take(10)) }, modifier = Modifier.weight(1f), label = { Text("T/m") }, singleLine = true)
            }
            DirectoryChoice("Status", draft.value.status, directoryOptions(facets, "status"), onSelect = { draft.value = draft.value.copy(status = it) })
            DirectoryChoice("Provincie / regio", draft.value.province, directoryOptions(facets, "province"), onSelect = { draft.value = draft.value.copy(province = it) })
            DirectoryChoice("Plaats", draft.value.city, directoryOptions(facets, "city"), onSelect = { draft.value = draft.value.copy(city = it) })
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(draft.value.capitals, onCheckedChange = { draft.value = draft.value.copy(capitals = it) })
                Text("Alleen provinciehoofdsteden", modifier = Modifier.padding(top = 12.dp))
            }
            Text("Provincie volgt geregistreerde plaatsgegevens. Onbekende plaatsen blijven Niet ingedeeld.", style = MaterialTheme.typography.bodySmall)
            DirectoryChoice("Werkzaamhedencategorie", draft.value.category, directoryOptions(facets, "category"), onSelect = { draft.value = draft.value.copy(category = it) })
            DirectoryChoice("Dienst", draft.value.service, directoryOptions(facets, "service"), onSelect = { draft.value = draft.value.copy(service = it) })
            // Shown only in appointment or project mode, and only when facets exists and has an
            // employee key. A null facets hides it.
            if ((appointments || projects) && facets?.has("employee") == true) DirectoryChoice("Monteur", draft.value.employee, directoryOptions(facets, "employee"), onSelect = { draft.value = draft.value.copy(employee = it) })
            // The request source choice appears only in the third mode, when both flags are false.
            if (!appointments && !projects) DirectoryChoice("Aanvraagbron", draft.value.source, directoryOptions(facets, "source"), onSelect = { draft.value = draft.value.copy(source = it) })
            // The first pair of each list is the key stored in attention, and the second is its
            // label. Keys such as active or unassigned are shared between modes, but their labels
            // differ.
            val attentionOptions = if (appointments) listOf("all" to "Alle afspraken", "active" to "Nog niet afgerond", "unassigned" to "Zonder monteur", "confirmed" to "Door klant bevestigd", "overdue" to "Eindtijd verstreken, niet afgerond")
            else if (projects) listOf("all" to "Alle projecten", "active" to "Actieve projecten", "unassigned" to "Zonder toegewezen monteur", "confirmed" to "Met klantbevestigde afspraak")
            else listOf("all" to "Alle aanvragen", "new" to "Nieuw", "open" to "Open: nieuw / beoordelen / gekwalificeerd", "mail_failed" to "E-mailmelding mislukt", "media_failed" to "Bijlagenverwerking mislukt", "unclassified" to "Werkzaamheden nog niet ingedeeld")
            DirectoryChoice("Aandachtspunt", draft.value.attention, attentionOptions, false, onSelect = { draft.value = draft.value.copy(attention = it) })
            // Disabled while loading is true, so a refresh cannot start during a running load.
            Button(onClick = { applyRecordsDirectoryFilters(draft, inputError, applied, page, revision) }, modifier = Modifier.fillMaxWidth(), enabled = !loading.value) { Text("Rapportage verversen") }
            // Resets draft and applied together, returns to page 1, clears any input error and
            // increments revision. All of this happens without going through
            // applyRecordsDirectoryFilters.
            TextButton(onClick = { draft.value = DirectoryFilters(); applied.value = DirectoryFilters(); page.intValue = 1; inputError.value = null; revision.intValue += 1 }) { Text("Filters resetten") }
        }
    }
}
