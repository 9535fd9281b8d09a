package nl.melvinor.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openStop(token: String, pid: String, ctx: Context) {
    withContext(Dispatchers.IO) {
        // Preloading is best effort: any exception is swallowed and never reaches the caller.
        runCatching { preloadCompletionPhotoPreviews(token, pid, ctx.cacheDir) }
    }
}
