/*
 * Shrinks an oversized camera JPEG in place so it fits a byte limit, and leaves files already
 * within the limit untouched. normalizeCameraJpeg drives the steps: it reads the image bounds,
 * decodes a subsampled bitmap, applies the EXIF orientation and caps the long side. It then
 * retries JPEG compression at falling qualities and shrinking sizes into a hidden temporary file
 * beside the original. Only after that file passes the size check does replaceWithRollback swap it
 * over the original, keeping a renamed copy to restore on failure. Failures are reported as
 * OfflineCapacityException, apart from the require on the limit.
 */
package nl.melvinor.app.data.local

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object MediaCaptureProcessor {
    /**
     * Preferred output size; the effective target is the smaller of this and the caller's hard
     * limit.
     */
    const val TARGET_JPEG_BYTES = 4_700_000L
    /**
     * Long-side cap applied before the first compression attempt.
     */
    const val MAX_OUTPUT_DIMENSION = 3_072
    /**
     * Floor for the shrink loop: once the long side reaches this, no further downscaling is tried.
     */
    const val MIN_OUTPUT_DIMENSION = 1_280
    /**
     * Decode subsampling halves the image until its long side is at most this, within
     * decodeSample's cap.
     */
    const val MAX_DECODE_DIMENSION = 4_096

    /**
     * Returns a Result describing the outcome; the file is replaced only when normalized is true.
     * Throws when the file is missing, empty, unreadable as an image, or cannot be brought under
     * hardLimitBytes.
     */
    fun normalizeCameraJpeg(file: File, hardLimitBytes: Long = OfflineStore.MAX_MEDIA_FILE_BYTES): Result {
        require(hardLimitBytes > 0) { "invalid media hard limit" }
        if (!file.exists() || !file.isFile || file.length() <= 0L) {
            throw OfflineCapacityException("Foto ontbreekt of is leeg")
        }
        val originalBytes = file.length()
        // A bounds-only decode reads the dimensions without allocating pixels, so a non-image file
        // is rejected before any heavy work.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw OfflineCapacityException("Foto kan niet veilig worden gelezen; maak de foto opnieuw")
        }
        // Files already within the limit are returned as they are; width and height here are the
        // encoded dimensions, with no EXIF rotation applied.
        if (originalBytes <= hardLimitBytes) {
            return Result(originalBytes, originalBytes, false, bounds.outWidth, bounds.outHeight)
        }

        // Unreadable EXIF data is treated as normal orientation rather than failing the capture.
        val orientation = try {
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val sample = decodeSample(bounds.outWidth, bounds.outHeight)
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: throw OfflineCapacityException("Foto kon niet veilig worden verkleind; maak de foto opnieuw")

        // The dot-prefixed, UUID-suffixed name beside the original keeps the later rename in the
        // same directory and avoids colliding with earlier attempts.
        val temporary = File(
            file.parentFile,
            ".${file.name}.normalized-${UUID.randomUUID()}.jpg",
        )
        // Tracks the latest scaled bitmap so the finally block can recycle it whichever step
        // fails.
        var scaled: Bitmap? = null
        try {
            val oriented = applyOrientation(decoded, orientation)
            // Each intermediate is recycled once a new bitmap replaces it; the identity checks
            // avoid recycling a bitmap still in use when a step returned its own input.
            if (oriented !== decoded) decoded.recycle()

            val working = scaleToMaxDimension(oriented, MAX_OUTPUT_DIMENSION)
            scaled = working
            if (working !== oriented) oriented.recycle()

            val target = min(TARGET_JPEG_BYTES, hardLimitBytes)
            var finalBitmap = working
            var compressed = compressUntilTarget(finalBitmap, temporary, target)
            // Shrinks the long side by 18% per round until compression fits or the floor is
            // reached, e.g. 3072 → 2519 → 2066 → 1694 → 1389 → 1280.
            while (!compressed && max(finalBitmap.width, finalBitmap.height) > MIN_OUTPUT_DIMENSION) {
                val nextLimit = (max(finalBitmap.width, finalBitmap.height) * 0.82f)
                    .roundToInt()
                    .coerceAtLeast(MIN_OUTPUT_DIMENSION)
                val smaller = scaleToMaxDimension(finalBitmap, nextLimit)
                if (smaller !== finalBitmap) {
                    finalBitmap.recycle()
                    finalBitmap = smaller
                    scaled = smaller
                }
                compressed = compressUntilTarget(finalBitmap, temporary, target)
            }
            // Re-checks the written file against the hard limit itself, since compression only
            // aimed at the target, which may be lower.
            if (!compressed || !temporary.exists() || temporary.length() <= 0L || temporary.length() > hardLimitBytes) {
                throw OfflineCapacityException(
                    "Foto blijft groter dan 5 MB na veilige verkleining; maak de foto opnieuw",
                )
            }
            replaceWithRollback(file, temporary)
            return Result(
                originalBytes = originalBytes,
                finalBytes = file.length(),
                normalized = true,
                width = finalBitmap.width,
                height = finalBitmap.height,
            )
        } finally {
            // Runs on success and failure alike; after a successful swap the temporary file has
            // been renamed away, so the delete only clears leftovers.
            scaled?.let { if (!it.isRecycled) it.recycle() }
            if (!decoded.isRecycled) decoded.recycle()
            if (temporary.exists()) temporary.delete()
        }
    }

    /**
     * Doubles the power-of-two sample until the long side fits MAX_DECODE_DIMENSION, e.g.
     * 8000×6000 gives 2 (4000×3000). The loop stops once the sample passes 32, so 64 is the
     * largest value returned.
     */
    private fun decodeSample(width: Int, height: Int): Int {
        var sample = 1
        while (max(width / sample, height / sample) > MAX_DECODE_DIMENSION) {
            sample *= 2
            if (sample > 32) break
        }
        return sample
    }

    /**
     * Maps the EXIF orientation tag onto a rotate and/or mirror matrix; normal or unlisted values
     * return the source itself, which callers detect by identity.
     */
    private fun applyOrientation(source: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return source
        }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Keeps the aspect ratio while scaling the longer side to maxDimension, e.g. 4000×3000 at 3072
     * gives 3072×2304; returns the source unchanged when it is already small enough.
     */
    private fun scaleToMaxDimension(source: Bitmap, maxDimension: Int): Bitmap {
        val current = max(source.width, source.height)
        if (current <= maxDimension) return source
        val scale = maxDimension.toFloat() / current.toFloat()
        return Bitmap.createScaledBitmap(
            source,
            (source.width * scale).roundToInt().coerceAtLeast(1),
            (source.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    /**
     * Overwrites output at each quality from 92 down to 60 in steps of 4 and stops at the first
     * result that is non-empty and within targetBytes; returns false if even 60 is too large,
     * leaving that last attempt on disk.
     */
    private fun compressUntilTarget(bitmap: Bitmap, output: File, targetBytes: Long): Boolean {
        for (quality in intArrayOf(92, 88, 84, 80, 76, 72, 68, 64, 60)) {
            FileOutputStream(output).buffered().use { stream ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                    throw OfflineCapacityException("Foto kon niet veilig worden opgeslagen")
                }
            }
            if (output.length() in 1..targetBytes) return true
        }
        return false
    }

    /**
     * Renames the original aside, then moves the normalized file into its place. On any failure
     * the partly placed file is removed and the aside copy is renamed back before the error is
     * rethrown. If that restore also fails, a different exception is thrown and the aside copy
     * stays on disk. The copy is deleted only after the swap is confirmed.
     */
    private fun replaceWithRollback(original: File, normalized: File) {
        val rollback = File(original.parentFile, ".${original.name}.original-${UUID.randomUUID()}")
        if (!original.renameTo(rollback)) {
            throw OfflineCapacityException("Foto kon niet veilig worden vervangen; originele foto is behouden")
        }
        try {
            if (!normalized.renameTo(original)) {
                throw OfflineCapacityException("Foto kon niet veilig worden vervangen; originele foto wordt hersteld")
            }
            if (!original.exists() || original.length() <= 0L) {
                throw OfflineCapacityException("Fotoverwerking kon niet worden bevestigd; originele foto wordt hersteld")
            }
        } catch (error: Throwable) {
            if (original.exists()) original.delete()
            if (!rollback.renameTo(original)) {
                throw OfflineCapacityException("Fotoherstel vereist controle; tijdelijke originele opname is behouden")
            }
            throw error
        }
        rollback.delete()
    }

    /**
     * finalBytes and the dimensions describe the file as it is on disk after the call.
     */
    data class Result(
        val originalBytes: Long,
        val finalBytes: Long,
        val normalized: Boolean,
        val width: Int,
        val height: Int,
    )
}
