/*
 * Row label whose text switches between closing and opening the form, depending on the expanded
 * state.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.ExpandLabel(expandedState: MutableState<Boolean>) { Text(if (isExpanded(expandedState)) "Formulier sluiten" else "Uitnodiging maken") }
