/*
 * Sends one queued change to the server on the IO dispatcher and reports the outcome through
 * Compose state holders. Success clears the pending change, shows a saved notice and increments
 * revision. HTTP and other failures also clear the pending change but set an error notice instead.
 * Cancellation is rethrown, and finally resets saving in every case.
 */
package nl.melvinor.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.network.ApiClient

internal suspend fun saveEmployeeChange(change: EmployeeChange, token: String, pending: MutableState<EmployeeChange?>, notice: MutableState<String?>, revision: MutableIntState, saving: MutableState<Boolean>) {
    try{
        withContext(Dispatchers.IO){ApiClient.request(change.path,change.method,change.body,token)}
        pending.value=null
        notice.value="Opgeslagen. Het overzicht wordt bijgewerkt."
        revision.intValue=revision.intValue+1
    }catch(cause:CancellationException){throw cause
    }catch(cause:ApiClient.ApiHttpException){
        pending.value=null
        // Status-specific messages apply only when the path ends in /vehicle, so a 409 there
        // reports a conflicting assignment, while other paths and codes get the generic message.
        notice.value=if(change.path.endsWith("/vehicle"))when(cause.statusCode){403->"Je hebt geen rechten om deze toewijzing te wijzigen.";404->"Niet opgeslagen. De monteur of het actieve voertuig is niet meer beschikbaar. Vernieuw het overzicht.";409->"Niet opgeslagen. De toewijzing is gewijzigd, de monteur is niet actief of dit voertuig is al aan een andere monteur toegewezen. Vernieuw en controleer de toewijzingen.";else->"Opslaan kon niet worden bevestigd. Vernieuw en controleer de toewijzing."}else "Opslaan kon niet worden bevestigd. Vernieuw en controleer het overzicht voordat je opnieuw opslaat."
    }catch(_:Exception){
        pending.value=null
        notice.value="Opslaan kon niet worden bevestigd. Vernieuw en controleer het overzicht voordat je opnieuw opslaat."
    }finally{saving.value=false}
}
