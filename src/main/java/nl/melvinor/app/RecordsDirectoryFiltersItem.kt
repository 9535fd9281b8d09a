/*
 * Shows the title, search field and buttons of a records directory in a Compose lazy list, with
 * wording chosen by the appointments and projects flags. Typing only changes the draft filters.
 * Zoeken hands the draft and the caller's state holders to applyRecordsDirectoryFilters, which
 * either sets an error message or copies the draft into the applied filters, resets the page and
 * bumps revision. A hint stays visible while the draft differs from the applied filters, and the
 * second button only flips filtersOpen.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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

/**
 * Keeps no state of its own; every holder belongs to the caller and is read or written directly.
 */
private class RecordsDirectoryFiltersItem(
    private val draft: MutableState<DirectoryFilters>,
    private val onBack: () -> Unit,
    private val appointments: Boolean,
    private val projects: Boolean,
    private val applied: MutableState<DirectoryFilters>,
    private val page: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val inputError: MutableState<String?>,
    private val revision: MutableIntState,
    private val filtersOpen: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onBack) { Text("‹ Terug") }
            Text(
                text = when {
                    // Appointments is checked first, so if both flags are true the appointments
                    // title wins.
                    appointments -> "Alle afspraken"
                    projects -> "Alle klantopdrachten"
                    else -> "Alle aanvragen"
                },
                modifier = Modifier.weight(1f).padding(top = 12.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        Text("Doorzoek alle records. Filters worden gecombineerd.", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            value = draft.value.query,
            onValueChange = { draft.value = draft.value.copy(query = it.take(120)) },
            modifier = Modifier.fillMaxWidth(),
            label = { DirectoryQueryLabel(appointments, projects) },
            singleLine = true,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = { applyRecordsDirectoryFilters(draft, inputError, applied, page, revision) },
                modifier = Modifier.weight(1f),
                enabled = !loading.value,
            ) {
                Text("Zoeken")
            }
            OutlinedButton(
                onClick = { filtersOpen.value = !filtersOpen.value },
                modifier = Modifier.weight(1f),
            ) {
                ToggleFiltersLabel(filtersOpen)
            }
        }
        // After a successful apply, draft and applied hold the same value, so this hint disappears
        // until the next edit.
        if (draft.value != applied.value) {
            Text("Druk op Zoeken om je gewijzigde filters toe te passen.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The screen's apply() on state holders: invalid filters only set the message; valid ones become
 * the applied filters from page 1, and revision reloads even when nothing changed.
 */
fun applyRecordsDirectoryFilters(
    draft: MutableState<DirectoryFilters>,
    inputError: MutableState<String?>,
    applied: MutableState<DirectoryFilters>,
    page: MutableIntState,
    revision: MutableIntState,
) {
    // On invalid input, applied, page and revision stay unchanged, so the current results remain.
    if (!validateDirectoryFilters(draft.value)) {
        inputError.value = "Gebruik geldige datums (DD-MM-JJJJ), met de begindatum vóór de einddatum."
    } else {
        inputError.value = null
        applied.value = draft.value
        // New filters can change the result set, so paging restarts at the first page.
        page.intValue = 1
        // The counter rises on every valid apply, for example from 4 to 5, even when applied
        // already equalled the draft.
        revision.intValue += 1
    }
}

@Composable
private fun DirectoryQueryLabel(appointments: Boolean, projects: Boolean) {
    // Same precedence as the title: appointments, then projects, otherwise requests.
    Text(if (appointments) "Zoek afspraak" else if (projects) "Zoek klantopdracht" else "Zoek aanvraag")
}

@Composable
private fun ToggleFiltersLabel(filtersOpen: MutableState<Boolean>) {
    // The label names the action the button will take, opposite to the current filtersOpen value.
    Text(if (filtersOpen.value) "Filters verbergen" else "Filters tonen")
}
