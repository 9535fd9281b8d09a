package nl.melvinor.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadCompletionPhotoBitmap(photo: CompletionPhoto?, token: String, ctx: Context, state: MutableState<Bitmap?>) {
    val bmp = photo?.let { withContext(Dispatchers.IO) { decodeCompletionPhoto(it, token, ctx) } }
    // A null photo clears the state rather than leaving the previous bitmap shown.
    state.value = bmp
}
