/*
 * Normalizes a camera JPEG file by delegating to MediaCaptureProcessor.normalizeCameraJpeg.
 */
package nl.melvinor.app

import java.io.File
import nl.melvinor.app.data.local.MediaCaptureProcessor

suspend fun File.prepareCameraMedia(): MediaCaptureProcessor.Result =
    MediaCaptureProcessor.normalizeCameraJpeg(this)
