package nl.melvinor.app

import android.content.Context
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.security.SecureTokenStore

// Controleert of voor dit toestel een remote wipe is aangevraagd.
internal class MelvinorAppRemoteWipeRequest(
    private val ctx: Context,
    private val db: OfflineStore,
    private val secure: SecureTokenStore,
) {

    /**
     * Suspends, so it must be called from a coroutine.
     */
    suspend operator fun invoke(): Boolean =
        RemoteWipe.check(ctx, db, secure)
}
