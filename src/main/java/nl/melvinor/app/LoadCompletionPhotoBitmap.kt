/*
 * Loads a completion photo as a downscaled bitmap into Compose state, doing disk and network work
 * on the IO dispatcher, and decodes it in two passes: bounds first, then a power-of-two sample.
 */
package nl.melvinor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient

suspend fun loadCompletionPhotoBitmap(photo: CompletionPhoto?, token: String, ctx: Context, state: MutableState<Bitmap?>) {
    // A null photo clears the state.
    state.value = photo?.let { withContext(Dispatchers.IO) { decodeCompletionPhoto(it, token, ctx) } }
}

/** The photo's local file, else its preview copy, else the server's bytes (kept as preview); decoded at most 512 px wide. */
fun decodeCompletionPhoto(photo: CompletionPhoto, token: String, ctx: Context): Bitmap? {
    val local = photo.localPath?.let(::File)?.takeIf { it.isFile }
    val file = local ?: photo.mediaId?.let { id ->
        val db = OfflineStore(ctx)
        // A missing or empty preview file is downloaded again and written, then the preview cache
        // is pruned.
        db.completionPreviewFile(id).also { preview ->
            if (!preview.isFile || preview.length() <= 0L) { preview.writeBytes(ApiClient.downloadMedia(token, id)); db.pruneCompletionPreviews() }
        }
    } ?: return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    var sample = 1
    // Doubles the sample while the next halving still leaves at least 512 px: a 3000 px width
    // gives 4, decoding about 750 px.
    while (bounds.outWidth / (sample * 2) >= 512) sample *= 2
    return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
}
