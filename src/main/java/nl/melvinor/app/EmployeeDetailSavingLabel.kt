/*
 * Button label that switches to an in-progress text while the saving flag is true.
 */
package nl.melvinor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SavingLabel(saving: MutableState<Boolean>) = Text(if(saving.value)"Opslaan…" else "Bevestigen")
