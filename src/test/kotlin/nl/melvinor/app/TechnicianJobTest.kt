/*
 * Robolectric-run Compose UI tests that drive the technician's screens against the in-process
 * ApiStub. They then check the stub's live state and request log, the local OfflineStore and its
 * queue, and the files under pending-media. signIn must run first: every API helper uses its
 * token, and the location post reads the device_id it stores. Screens report user messages through
 * a callback that appends to messages, so tests assert on that list as well as on UI nodes.
 */
package nl.melvinor.app

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.IntSize
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import java.util.Random
import java.util.UUID
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import nl.melvinor.app.data.local.MediaCaptureProcessor
import nl.melvinor.app.data.local.OfflineCapacityException
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import nl.melvinor.stub.ApiStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// The technician's job (stop, work events, photos, completion, completion action, projects)
// against the API stand-in, plus the photo, signature and media rules they rest on.
@RunWith(AndroidJUnit4::class)
class TechnicianJobTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule(order = 0) val api = ApiStubRule()
    private val stub get() = api.stub
    private lateinit var db: OfflineStore
    private lateinit var token: String
    private val messages = mutableListOf<String>()
    private val pending get() = File(compose.activity.filesDir, "pending-media").apply { mkdirs() }

    @Before fun signIn() {
        db = OfflineStore(compose.activity)
        token = ApiClient.login("monteur@melvinor.test", "Welkom123!", null).token
        // Registration sends a fresh 32-hex-character id, a random UUID without its dashes. The
        // store keeps the id the server answers, which the first test later posts back as
        // device_id.
        db.put("device_id", ApiClient.registerDevice(token, "emp-1", UUID.randomUUID().toString().replace("-", "")).getString("id"))
    }

    @After fun stop() { db.close() }

    /**
     * Fetches today's snapshot and picks the stop whose appointment_id matches. first throws
     * NoSuchElementException when no stop matches, so a missing stop fails the test here rather
     * than later in the screen.
     */
    private fun stop(id: String) = ApiClient.snapshot(token, LocalDate.now().toString()).getJSONArray("stops").let { s -> (0 until s.length()).map { s.getJSONObject(it) }.first { it.getString("appointment_id") == id } }
    private fun serverStatus(id: String) = stub.state().getJSONObject("appointments").getJSONObject(id).getString("status")
    private fun serverList(name: String) = stub.state().getJSONObject(name).let { c -> c.keys().asSequence().map { c.getJSONObject(it) }.toList() }
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000) { check() }
    /**
     * Writes a square JPEG of random colours at full quality. The fixed seed 7 gives the same
     * bytes on every run, and the noise barely compresses, so the file grows with the side length.
     * At 2600 px it is above MAX_MEDIA_FILE_BYTES, as the photo test asserts. At 64 px it is small
     * enough to be left unnormalised.
     */
    private fun jpeg(file: File, size: Int) = file.also {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB).apply { val r = Random(7); for (x in 0 until size) for (y in 0 until size) setRGB(x, y, r.nextInt()) }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        ImageIO.createImageOutputStream(it).use { out -> writer.output = out; writer.write(null, IIOImage(image, null, null), writer.defaultWriteParam.apply { compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionQuality = 1f }) }
    }
    private fun detail(stop: JSONObject, onBack: () -> Unit = {}) = compose.setContent { ProjectDetailScreen(token, db, stop, onBack, { messages += it }, {}, {}, {}, {}) }

    @Test fun aStopOpensFromTheRouteWithItsDetailsAndPreloadedPreviews() {
        // A fix at 09:00 near the first stop, an hour after its window opened: the stop shows the computed arrival.
        val nine = LocalDate.now(ApiStub.ZONE).atTime(9, 0).atZone(ApiStub.ZONE).toOffsetDateTime().toString()
        // The snapshot is taken only after the route start and the position post. That same
        // snapshot is cached and handed to the entry screen, so both see the server's state after
        // these two calls.
        ApiClient.startRoute(token, "rd-1")
        ApiClient.postLocation(token, JSONObject().put("device_id", db.get("device_id")).put("route_day_id", "rd-1").put("latitude", 52.09).put("longitude", 5.12).put("captured_at", nine))
        val route = ApiClient.snapshot(token, LocalDate.now().toString())
        db.cacheRoute(LocalDate.now().toString(), route.toString(), 0)
        compose.setContent {
            val selected = remember { mutableStateOf<JSONObject?>(null) }
            val scope = rememberCoroutineScope(); val context = LocalContext.current
            // While nothing is selected the entry screen lists the route. openStop fills selected,
            // which swaps in the detail screen for that stop within the same composition.
            selected.value?.let { ProjectDetailScreen(token, db, it, {}, {}, {}, {}, {}, {}) } ?: CompletionEntryScreen(route) { openStop(scope, selected, token, context, it) }
        }
        compose.onNodeWithText("Project P-2025-0101 · Familie de Boer").performClick()
        waitFor { compose.onAllNodesWithTextCount("Verwachte aankomst") > 0 }
        compose.onNodeWithText("Familie de Boer").assertExists()
        compose.onNodeWithText("${routeLocalTime(nine)} (+60 min uitloop)").assertExists()
        // The media preview must already be on disk once the details show, before any tab is
        // opened.
        assertTrue(File(compose.activity.cacheDir, "completion-previews/med-1.jpg").length() > 0)
        compose.onNodeWithText("Materiaal").performClick()
        compose.onNodeWithText("HR-combiketel 28 kW · 1 · loaded").assertExists()
    }

    @Test fun statusButtonsAndSkipReachTheServerQueuedWhileItIsDown() {
        var back = false
        detail(stop("apt-1")) { back = true }
        compose.onNodeWithText("Aangekomen").performScrollTo().performClick()
        waitFor { serverStatus("apt-1") == "arrived" }
        waitFor { compose.onAllNodesWithTextCount("Aangekomen") == 2 }
        // While down, the stub's serve answers every request with 503 before any handler runs. The
        // next status change therefore fails on the server and has to be queued.
        stub.setDown(true)
        compose.onNodeWithText("Klus gestart").performScrollTo().performClick()
        waitFor { "Offline opgeslagen; wordt later gesynchroniseerd" in messages }
        assertEquals(1, db.pendingCount())
        compose.onNodeWithText("In uitvoering").assertExists()
        stub.setDown(false)
        flushSync(token, db)
        assertEquals("started", serverStatus("apt-1"))
        // Skipping with reason no access and a reschedule request leaves the appointment cancelled
        // and files a no_access incident on prj-1. Waiting for back shows that the screen closed
        // itself after sending.
        compose.onNodeWithText("Klus overslaan").performScrollTo().performClick()
        compose.onNodeWithText("Geen toegang").performClick()
        compose.onNodeWithText("Opnieuw inplannen").performClick()
        compose.onNodeWithText("Overslaan verzenden").performClick()
        waitFor { back }
        assertEquals("cancelled", serverStatus("apt-1"))
        assertTrue(serverList("incidents").any { it.optString("incident_type") == "no_access" && it.optString("project_id") == "prj-1" })
    }

    @Test fun aPhotoIsShrunkUploadedAcknowledgedAndItsFileRemoved() {
        val file = jpeg(File(pending, "prj-1-photo.jpg"), 2600)
        assertTrue(file.length() > OfflineStore.MAX_MEDIA_FILE_BYTES)
        // Unconfined runs the launched coroutine on this thread until its first suspension. The
        // join inside runBlocking then waits for the rest, so the assertions below see the
        // finished upload.
        val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Unconfined)
        // JobPhotoTaken builds the camera-result callback for prj-1 and this file. Calling it with
        // true reports a taken photo, and its result is the Job doing the work.
        runBlocking { (JobPhotoTaken("prj-1", scope, { messages += it.toString() }, mutableStateOf<File?>(file), db, token)(true) as Job).join() }
        assertEquals(listOf("Foto verkleind en veilig opgeslagen"), messages)
        // The local file is deleted once the upload is acknowledged. The server keeps the shrunk
        // copy, at most MAX_MEDIA_FILE_BYTES, with acknowledged_at set.
        assertFalse(file.exists())
        val media = serverList("media").single { it.optString("media_kind") == "during" }
        assertTrue(media.getInt("size_bytes") <= OfflineStore.MAX_MEDIA_FILE_BYTES && !media.isNull("acknowledged_at"))
    }

    @Test fun aCompletionWithPhotosAndASignatureArrivesOnceWithThePng() {
        val routes = mutableListOf<JSONObject?>()
        compose.setContent { CompletionScreen(token, db, stop("apt-1"), null, null, { messages += it }, { routes += it }) }
        compose.onNodeWithText("Foto vooraf").performScrollTo().performClick()
        val intent = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.intent.action)
        // Acting as the camera, the test writes a 64 px photo into pending-media under the file
        // name the app put in EXTRA_OUTPUT. The result Intent that follows is empty, so the photo
        // can only be read from that file.
        jpeg(File(pending, (intent.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT))!!.lastPathSegment!!), 64)
        shadowOf(compose.activity).receiveResult(intent.intent, Activity.RESULT_OK, Intent())
        waitFor { "Foto vooraf veilig opgeslagen" in messages }
        compose.onNodeWithText("Laat klant tekenen").performScrollTo().performClick()
        waitFor { compose.onAllNodesWithTextCount("Laat de klant hieronder tekenen. Druk daarna op OK.") > 0 }
        compose.onNodeWithText("Laat de klant hieronder tekenen. Druk daarna op OK.").onParent().performTouchInput {
            swipe(Offset(width * 0.2f, height * 0.5f), Offset(width * 0.8f, height * 0.6f)); swipe(Offset(width * 0.2f, height * 0.8f), Offset(width * 0.8f, height * 0.9f))
        }
        compose.onNodeWithText("Bevestig handtekening").performClick()
        compose.onNodeWithText("✓  Oplevering definitief opslaan").performScrollTo().performClick()
        waitFor { routes.isNotEmpty() }
        compose.onNodeWithText("Oplevering verwerken…").performClick()
        compose.waitForIdle()
        // serve logs every request, even those answered 503 or replayed from the idempotency
        // store. A count of one therefore shows the completion was sent exactly once.
        assertEquals(1, stub.requests().count { it.startsWith("POST /mobile-api/api/v1/projects/prj-1/completion") })
        assertEquals("image/png", serverList("media").single { it.optString("media_kind") == "signature" }.optString("content_type"))
        assertEquals("completed", serverStatus("apt-1"))
        assertEquals(0, db.queueCount())
        // drop(1) skips the photo's earlier message, so the completion must produce exactly one
        // further message.
        assertEquals(listOf("Oplevering en factuurvoorstel veilig opgeslagen"), messages.drop(1))
    }

    @Test fun aCompletedJobIsReopenedWithAReason() {
        // state() returns the live object, so this marks the job completed on the server without
        // an API call.
        stub.state().getJSONObject("appointments").getJSONObject("apt-1").put("status", "completed")
        detail(stop("apt-1"))
        compose.onNodeWithText("Status bewerken door planning").performScrollTo().performClick()
        compose.onNodeWithText("Klus heropenen").performClick()
        compose.onNodeWithText("Toelichting").performTextInput("Klant meldt lekkage")
        compose.onNodeWithText("Bevestigen").performClick()
        waitFor { "Klus heropend" in messages }
        assertEquals("started", serverStatus("apt-1"))
        compose.onNodeWithText("Aangekomen").assertExists()
    }

    @Test fun myProjectsListsAndOpensOne() {
        val planner = ApiClient.login("planner@melvinor.test", "Welkom123!", null).token
        compose.setContent { ProjectsScreen(planner) }
        waitFor { compose.onAllNodesWithTextCount("Project P-2025-0102") > 0 }
        compose.onAllNodes(androidx.compose.ui.test.hasText("Projectdetails"))[0].performClick()
        waitFor { compose.onAllNodesWithTextCount("Projectinformatie") > 0 }
        compose.onNodeWithText("Oudegracht 12 3511 AB Utrecht").assertExists()
        compose.onNodeWithText("Details vernieuwen").assertExists()
    }

    @Test fun mediaCaptureProcessorShrinksLargePhotosAndKeepsTheOriginalOnFailure() {
        val small = jpeg(File(pending, "small.jpg"), 64)
        assertFalse(MediaCaptureProcessor.normalizeCameraJpeg(small).normalized)
        val big = jpeg(File(pending, "big.jpg"), 2600)
        val result = MediaCaptureProcessor.normalizeCameraJpeg(big)
        // The large file is rewritten in place: the same path now holds between 1 and
        // MAX_MEDIA_FILE_BYTES bytes, and finalBytes equals that new length.
        assertTrue(result.normalized && big.length() in 1..OfflineStore.MAX_MEDIA_FILE_BYTES && result.finalBytes == big.length())
        val tooBig = jpeg(File(pending, "too-big.jpg"), 1400)
        val bytes = tooBig.readBytes()
        // A 1000-byte hard limit cannot be met by a 1400 px noise image, so normalising throws.
        // The bytes read beforehand must be unchanged afterwards.
        assertThrows(OfflineCapacityException::class.java) { MediaCaptureProcessor.normalizeCameraJpeg(tooBig, hardLimitBytes = 1000) }
        assertTrue(bytes.contentEquals(tooBig.readBytes()))
        // Only the three source files remain, so neither success nor failure leaves extra files in
        // pending-media.
        assertEquals(setOf("small.jpg", "big.jpg", "too-big.jpg"), pending.list()!!.toSet())
    }

    @Test fun signaturePadBreaksStrokesWithNullAndItsPngStaysWithinTheMediaReserve() {
        val points = androidx.compose.runtime.mutableStateListOf<Offset?>()
        val size = mutableStateOf(IntSize.Zero)
        compose.setContent { CompletionScreenSignatureContent(size, mutableStateOf(true), points)() }
        compose.onNodeWithText("Laat de klant hieronder tekenen. Druk daarna op OK.").onParent().performTouchInput {
            swipe(Offset(width * 0.2f, height * 0.5f), Offset(width * 0.8f, height * 0.6f)); swipe(Offset(width * 0.2f, height * 0.8f), Offset(width * 0.8f, height * 0.9f))
        }
        compose.waitForIdle()
        // There are exactly two nulls: the first ends the first stroke, and the last point ends
        // the second stroke.
        assertEquals(listOf(points.indexOfFirst { it == null }, points.lastIndex), points.indices.filter { points[it] == null })
        // Worked example: [a, b, null, c, null] has lastIndex 4 and its first null at 2, which
        // lies in 2 until 3, so it passes. The check thus needs at least two points in the first
        // stroke and one in the second.
        assertTrue(points.first() != null && points.indexOfFirst { it == null } in 2 until points.lastIndex - 1)
        val png = saveSignaturePng(compose.activity, points, size.value, "prj-1")
        assertEquals(pending, png.parentFile)
        assertTrue(png.length() in 1..OfflineStore.SIGNATURE_RESERVE_BYTES)
    }

    @Test fun offlineStoreRefusesMediaOutsidePendingMediaEmptyOrTooLarge() {
        // Four inputs are refused: a file in the cache folder, an empty file, a file one byte over
        // MAX_MEDIA_FILE_BYTES, and a path that leaves pending-media through "..". None of them
        // may reach the queue.
        val outside = File(compose.activity.cacheDir, "x.jpg").apply { writeBytes(byteArrayOf(1)) }
        val empty = File(pending, "empty.jpg").apply { createNewFile() }
        val large = File(pending, "large.jpg").apply { writeBytes(ByteArray((OfflineStore.MAX_MEDIA_FILE_BYTES + 1).toInt())) }
        listOf(outside, empty, large, File(pending, "../x.jpg")).forEach { f ->
            assertThrows(OfflineCapacityException::class.java) { db.enqueue("media", JSONObject().put("path", f.path)) }
        }
        assertEquals(0, db.queueCount())
        assertTrue(db.canAcceptMediaCapture())
        assertFalse(db.canAcceptMediaCapture(OfflineStore.MAX_PENDING_MEDIA_BYTES))
    }
}

/**
 * Counts matching nodes instead of asserting, so it returns 0 while the text is absent and can be
 * polled inside waitUntil.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
