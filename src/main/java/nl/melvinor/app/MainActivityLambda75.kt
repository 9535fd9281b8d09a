package nl.melvinor.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import nl.melvinor.app.data.local.OfflineStore

/**
 * No-argument callback that passes its eight stored values, in constructor order, to
 * mainActivityLambda75.
 */
class MainActivityLambda75(
    private val text: String,
    private val onAction: (Any?) -> Any?,
    private val context: Context,
    private val store: OfflineStore,
    private val text1: String,
    private val text2: String,
    private val scope: CoroutineScope,
    private val text3: String,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return mainActivityLambda75(text, onAction, context, store, text1, text2, scope, text3)
    }
}
