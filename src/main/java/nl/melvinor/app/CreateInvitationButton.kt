/*
 * Confirm button that hands every form state to createBookingInvitation. It is disabled while busy
 * is set.
 */
package nl.melvinor.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * createBookingInvitation sets busy synchronously in the click handler, so after recomposition
 * further taps are ignored until its finally block clears busy.
 */
@Composable
private fun CreateInvitationButton(scope: CoroutineScope, priceState: MutableState<String>, earliestState: MutableState<String>, latestState: MutableState<String>, serviceState: MutableState<String>, houseState: MutableState<String>, additionState: MutableState<String>, durationState: MutableState<String>, descriptionState: MutableState<String>, agreedState: MutableState<Boolean>, path: String, token: String, linkState: MutableState<String?>, noticeState: MutableState<String?>, busyState: MutableState<Boolean>, revisionState: MutableIntState, confirmState: MutableState<Boolean>) { TextButton({ createBookingInvitation(scope, busyState, priceState, earliestState, latestState, serviceState, houseState, additionState, durationState, descriptionState, agreedState, path, token, linkState, noticeState, revisionState, confirmState) }, enabled = !isBusy(busyState)) { Text("Maken") } }
