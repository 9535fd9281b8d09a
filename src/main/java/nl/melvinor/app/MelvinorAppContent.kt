/*
 * Renders the activity's Compose content by choosing one screen from shared mutable state supplied
 * by the caller. The when checks the blocked flag first, then a missing token, then pending MFA
 * setup, then a loaded profile, and otherwise shows a spinner, so the first true condition wins.
 * The login, MFA-completion and logout callbacks update that same state, some from coroutines
 * launched in the given scope, which recomposes into the next screen.
 */
package nl.melvinor.app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import nl.melvinor.app.security.SecureTokenStore
import org.json.JSONObject

// De Compose-inhoud van de activity: kiest per toestand het juiste scherm.
internal class MelvinorAppContent(

    private val scope: CoroutineScope,
    private val secure: SecureTokenStore,
    private val db: OfflineStore,
    private val ctx: Context,
    private val blocked: androidx.compose.runtime.MutableState<Boolean>,
    private val token: androidx.compose.runtime.MutableState<String?>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val mfaSetupNeeded: androidx.compose.runtime.MutableState<Boolean>,
    private val me: androidx.compose.runtime.MutableState<JSONObject?>,
) {

    @Composable
    operator fun invoke() {
            Surface(Modifier.fillMaxSize(), color = Pale) {
                when {
                    // Geblokkeerd toestel: alleen de blokkade tonen.
                    blocked.value -> BlockedScreen()
                    // A null token means there is no session, so the entered credentials go to
                    // loginAndStore together with the token, MFA flag and error states.
                    token.value == null -> LoginScreen(error.value) { email, password, code ->
                        scope.launch { loginAndStore(secure, email, password, code, token, mfaSetupNeeded, error) }
                    }

                    // MFA nog niet gekoppeld: eerst koppelen, daarna het profiel laden.
                    mfaSetupNeeded.value -> MfaScreen(token.value!!) {
                        // This is cleared before the fetch, so the next recomposition leaves the
                        // MFA screen and shows the spinner while me is still null.
                        mfaSetupNeeded.value = false
                        scope.launch {
                            try {
                                // The profile request runs on the IO dispatcher so it does not
                                // block the main thread that drives composition.
                                me.value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                    ApiClient.me(token.value!!)
                                }
                            } catch (cancelled: kotlinx.coroutines.CancellationException) {
                                // Cancellation is rethrown so a cancelled scope stops this
                                // coroutine instead of being shown as a login error.
                                throw cancelled
                            } catch (failure: Exception) {
                                // Back to the login screen with the reason; the stored session stays.
                                error.value = failure.message
                                // A null token sends the when branch back to LoginScreen, which
                                // displays the failure message set just above.
                                token.value = null
                            }
                        }
                    }

                    // This branch is reached only when the device is not blocked, a token exists
                    // and MFA setup is not pending, so the assertions on token and me hold.
                    me.value != null -> HomeScreen(
                        token = token.value!!, me = me.value!!, db = db, secure = secure,
                        onLogout = {
                            // Uitloggen: tracking stoppen en de sessie wissen.
                            LocationTrackingService.stop(ctx)
                            secure.remove("session")
                            token.value = null
                            me.value = null
                        },
                    )

                    else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
    }
}
