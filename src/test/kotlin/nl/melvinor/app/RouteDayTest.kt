/*
 * Tests the technician's route day on two levels. The first is the composables and suspend
 * functions such as syncRoute, startRoute and finishRoute. The second is the layers beneath them:
 * the offline queue in OfflineStore, SyncEngine, MobileDeltaSync, ApiClient's retry rule, SMS
 * sending and LocationTrackingService. Before each test a technician signs in, registers a device
 * and stores its id and tokens where the app reads them, so the code under test finds the setup it
 * would find on a phone. Route data and user messages come back through the two Compose state
 * holders those functions write to. The stub's state and switches (setDown, requestWipe) set up
 * failures and show what reached the server.
 */
package nl.melvinor.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.SmsManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ConnectException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import nl.melvinor.app.data.MobileDeltaSync
import nl.melvinor.app.data.SyncEngine
import nl.melvinor.app.data.local.OfflineCapacityException
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import nl.melvinor.app.security.SecureTokenStore
import nl.melvinor.app.sms.SimSms
import nl.melvinor.stub.ApiStub
import org.json.JSONException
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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// The technician's route day and the queue and sync rules they rest on, against the API stand-in.
@RunWith(AndroidJUnit4::class)
class RouteDayTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Today in ISO yyyy-MM-dd form, the key for snapshots, cached routes and the finish key.
     */
    private val day = LocalDate.now().toString()
    /**
     * Filled by syncRoute, startRoute and the other calls; tests read the route from here, not
     * from a return value.
     */
    private val routeJson = mutableStateOf<JSONObject?>(null)
    /**
     * Receives the user-facing status text those calls set.
     */
    private val message = mutableStateOf<String?>(null)
    @get:Rule(order = 0) val api = ApiStubRule()
    private val stub get() = api.stub
    private lateinit var db: OfflineStore
    private lateinit var token: String
    private lateinit var deviceId: String

    @Before fun signInMonteur() {
        db = OfflineStore(app)
        token = ApiClient.login("monteur@melvinor.test", "Welkom123!", null).token
        // A fresh random 32-hex-digit id each run, so each test registers a new device for emp-1.
        val device = ApiClient.registerDevice(token, "emp-1", UUID.randomUUID().toString().replace("-", ""))
        deviceId = device.getString("id")
        // Stored where the app looks for it; the session and device control tokens go into
        // SecureTokenStore.
        db.put("device_id", deviceId)
        SecureTokenStore(app).apply { save("session", token); save("device_control", device.getString("control_token")) }
    }

    /**
     * Closes the store the setup opened for this test.
     */
    @After fun stop() { db.close() }

    private fun route(id: String) = stub.state().getJSONObject("route_days").getJSONObject(id)
    /**
     * Only valid once a call has filled routeJson; before that the !! throws.
     */
    private fun stops() = routeJson.value!!.getJSONArray("stops")
    /**
     * Each event gets a new client_event_id, so no two events built here are the same one; device
     * and capture time are the current ones.
     */
    private fun event(appointmentId: String, projectId: String = "prj-1") = JSONObject().put("client_event_id", UUID.randomUUID().toString())
        .put("device_id", deviceId).put("event_type", "arrived").put("appointment_id", appointmentId).put("project_id", projectId)
        .put("captured_at", Instant.now().toString())

    /**
     * A launcher can only be made inside a composition, so it is created in setContent and
     * returned once the composition has settled; the route functions take it as a parameter.
     */
    private fun launcher(): ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>> {
        lateinit var launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
        compose.setContent { launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {} }
        compose.waitForIdle()
        return launcher
    }

    @Test fun routeShowsSeededStopsAndQueueCounts() {
        db.enqueue("work_event", event("apt-1"))
        val snapshot = ApiClient.snapshot(token, day)
        var opened: String? = null
        var started: Pair<String, String?>? = null
        // The lambdas record what the screen hands out: route and first appointment on start, and
        // the project id when a stop is opened.
        compose.setContent { RouteTodayScreen(snapshot, db.pendingCount(), db.failedCount(), db.storageStats(), {}, { opened = it }, {}, { r, a -> started = r to a }, {}) }
        listOf("Familie de Boer", "Dhr. Yilmaz", "Mevr. Jansen-Kok").forEach { compose.onNodeWithText(it, substring = true).assertExists() }
        compose.onNodeWithText("1 te verzenden · 0 geweigerd").assertExists()
        compose.onNodeWithText("1/500 acties", substring = true).assertExists()
        compose.onNodeWithText("Route starten").performClick()
        compose.onNodeWithText("Dhr. Yilmaz", substring = true).performScrollTo().performClick()
        // Starting passes rd-1 with its first stop apt-1; tapping the second stop opens its
        // project prj-2.
        assertEquals("rd-1" to "apt-1", started)
        assertEquals("prj-2", opened)
    }

    // Signing off the last stop first leads back to the first open stop; the day ends only once none is open.
    @Test fun nextStopWrapsToAnEarlierOpenStop() {
        val snapshot = ApiClient.snapshot(token, day)
        val stops = snapshot.getJSONArray("stops")
        val last = stops.getJSONObject(2).put("appointment_status", "completed")
        // The third stop is done, so the search wraps to stop 0, whose project is prj-1.
        assertEquals("prj-1", snapshot.nextRouteStop(last))
        stops.getJSONObject(0).put("appointment_status", "completed")
        stops.getJSONObject(1).put("appointment_status", "cancelled")
        // Stop 0 completed and stop 1 cancelled leave no open stop, so there is no next one; a
        // cancelled stop counts as closed.
        assertEquals(null, snapshot.nextRouteStop(last))
    }

    @Test fun syncSendsQueuedEventAndPullsTheChange() {
        val launcher = launcher()
        val preload = mutableStateOf(false)
        // The first sync only loads the route with its three stops.
        runBlocking { syncRoute(app, launcher, db, token, routeJson, preload, message) }
        assertEquals(3, stops().length())
        db.enqueue("work_event", event("apt-1"))
        // The second sync sends the queued arrival and pulls the new status back, leaving the
        // queue empty.
        runBlocking { syncRoute(app, launcher, db, token, routeJson, preload, message) }
        assertEquals(0, db.pendingCount())
        assertEquals("arrived", stops().getJSONObject(0).getString("appointment_status"))
        assertEquals("Route volledig bijgewerkt", message.value)
        assertTrue(preload.value)
    }

    @Test fun startAndStopChangeTheRouteOnTheServerAndTracking() {
        val launcher = launcher()
        // Granted up front, so startRoute needs no permission answer and starts tracking at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        runBlocking { startRoute(launcher, app, "rd-1", "apt-1", token, routeJson, message) }
        assertEquals("in_progress", route("rd-1").getString("status"))
        // Both the server and the local copy must show the route started.
        assertEquals("in_progress", routeJson.value!!.getJSONObject("route").getString("status"))
        // The started intent names LocationTrackingService and carries the first appointment.
        val tracking = shadowOf(app).nextStartedService
        assertEquals(LocationTrackingService::class.java.name, tracking.component!!.className)
        assertEquals("apt-1", tracking.getStringExtra(LocationTrackingService.EXTRA_APPOINTMENT_ID))
        runBlocking { stopRoute(app, token, "rd-1", routeJson, message) }
        assertEquals("stopped", route("rd-1").getString("status"))
        // Stopping sends ACTION_STOP to the service.
        assertEquals(LocationTrackingService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test fun finishOfflineIsQueuedSentOnSyncAndCompletesOnce() {
        // The same key is used for both finishes; the unchanged completed_at below shows the
        // second finish did not complete the route again.
        val key = "route-complete-rd-1-$day"
        // With the stub unreachable the finish is queued, not lost, and the server still has the
        // route planned.
        stub.setDown(true)
        runBlocking { finishRoute(app, "rd-1", token, key, routeJson, message, db) }
        assertEquals(1, db.pendingCount())
        assertEquals("planned", route("rd-1").getString("status"))
        stub.setDown(false)
        // Sending the queue completes the route and sets completed_at.
        syncAndSnapshot(token, db, day)
        val completedAt = route("rd-1").getString("completed_at")
        runBlocking { finishRoute(app, "rd-1", token, key, routeJson, message, db) }
        assertEquals(completedAt, route("rd-1").getString("completed_at"))
        assertTrue(message.value!!, message.value!!.startsWith("Route afgerond; terugreis"))
        // Someone else's route is refused (403): reported, never queued.
        runBlocking { finishRoute(app, "rd-2", token, "k", routeJson, message, db) }
        // The refusal left nothing queued; the message says the completion was saved but something
        // failed.
        assertEquals(0, db.pendingCount())
        assertTrue(message.value!!.startsWith("Oplevering opgeslagen, maar"))
    }

    @Test fun servicePostsFixSendsClaimedSmsAndObeysWipe() {
        // The route is started on the server first, so the service reports for a route in
        // progress.
        ApiClient.startRoute(token, "rd-1")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Creates the service directly and hands it the route id, as a start intent would.
        Robolectric.buildService(LocationTrackingService::class.java, Intent().putExtra(LocationTrackingService.EXTRA_ROUTE_ID, "rd-1"))
            .create().startCommand(0, 1)
        // A fix at 09:00 about 200 m from the first stop: arrival 09:00 (an hour after its window opens); the second
        // stop after the first one's 2.5 h and the drive on, 11:31; the customer's SMS carries the computed time.
        val nine = LocalDate.now(ApiStub.ZONE).atTime(9, 0).atZone(ApiStub.ZONE)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.09; longitude = 5.12; accuracy = 8f; time = nine.toInstant().toEpochMilli() })
        // Advances the main looper ten seconds so the service takes the fix and posts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Polls the stub until exactly one SMS job exists and it is marked sent.
        waitFor { stub.state().optJSONObject("sms_jobs")?.let { jobs -> jobs.length() == 1 && jobs.getJSONObject(jobs.keys().next()).optString("status") == "sent" } == true }
        // The text carries the computed arrival, 09:00.
        assertEquals("Goedendag, uw monteur Jan van Melvinor is onderweg en verwacht rond 09:00 bij u te zijn.", shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams.parts.joinToString(""))
        val appointments = stub.state().getJSONObject("appointments")
        // The first stop's ETA comes from the fix; the two later ones are pushed on from it.
        assertEquals(listOf("reliable", "propagated", "propagated"), listOf("apt-1", "apt-2", "apt-3").map { appointments.getJSONObject(it).getString("eta_status") })
        assertEquals(60, appointments.getJSONObject("apt-1").getInt("eta_delay_minutes"))
        assertEquals(31, appointments.getJSONObject("apt-2").getInt("eta_delay_minutes"))
        // A second position half an hour later moves the ETA; the customer gets no second SMS.
        ApiClient.postLocation(token, JSONObject().put("device_id", deviceId).put("route_day_id", "rd-1").put("latitude", 52.09).put("longitude", 5.12)
            .put("captured_at", nine.plusMinutes(30).toOffsetDateTime().toString()))
        // 09:30 instead of 09:00 adds 30 minutes: the delay of 60 becomes 90.
        assertEquals(90, appointments.getJSONObject("apt-1").getInt("eta_delay_minutes"))
        // A moved ETA sends no second message; there is still one job.
        assertEquals(1, stub.state().getJSONObject("sms_jobs").length())
        // The stored sample keeps the route and position of the fix.
        val sample = stub.state().getJSONObject("location_samples").let { it.getJSONObject(it.keys().next()) }
        assertEquals("rd-1", sample.getString("route_day_id"))
        assertEquals(52.09, sample.getDouble("latitude"), 1e-9)
        assertEquals("+31650000001", shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams.destinationAddress)
        // After the wipe request the running service must end with the stored session removed; the
        // looper is advanced 15 s to let it act.
        stub.requestWipe(deviceId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitFor { SecureTokenStore(app).load("session") == null }
    }

    @Test fun smsLongerThanOneMessageGoesOutInParts() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // 35 characters six times is 210, over the 160 of one plain SMS, so the text must be
        // split.
        val text = "Goedendag, uw monteur is onderweg. ".repeat(6)
        SimSms.sendAutomatic(app, "+31650000001", text)
        val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertTrue(sent.parts.size > 1)
        // Joined, the parts give back the exact text, with nothing lost or added.
        assertEquals(text, sent.parts.joinToString(""))
    }

    @Test fun problemReportReachesThePlanning() {
        // The route's second stop; the dialog takes its project, customer and route from it.
        val stop = ApiClient.snapshot(token, day).getJSONArray("stops").getJSONObject(1)
        var closed = false
        compose.setContent { ProblemReportDialog(token, stop, { closed = true }, {}) }
        // Choosing this type must store vehicle_breakdown.
        compose.onNodeWithText("Voertuigpech").performClick()
        compose.onNodeWithText("Toelichting").performTextInput("Koppeling kapot")
        compose.onNodeWithText("Melding opslaan").performClick()
        compose.waitUntil(timeoutMillis = 10_000) { closed }
        val incidents = stub.state().getJSONObject("incidents")
        // single fails if no incident, or more than one, ends with the typed text.
        val incident = incidents.keys().asSequence().map { incidents.getJSONObject(it) }.single { it.optString("notes").endsWith("Koppeling kapot") }
        assertEquals("vehicle_breakdown", incident.getString("incident_type"))
        assertEquals("rd-1", incident.getString("route_day_id"))
        // Notes start with the stop's project number and customer, followed by the typed text.
        assertTrue(incident.getString("notes").startsWith("P-2025-0102 · Dhr. Yilmaz"))
    }

    @Test fun onlyTransientFailuresAreQueuedForRetry() {
        // Unauthorised, timeout, rate limit and server errors are worth retrying; other client
        // errors are not.
        listOf(401, 408, 429, 500, 503).forEach { assertTrue(ApiClient.shouldQueueForRetry(ApiClient.ApiHttpException(it, "{}"))) }
        listOf(400, 403, 404, 409, 422).forEach { assertFalse(ApiClient.shouldQueueForRetry(ApiClient.ApiHttpException(it, "{}"))) }
        // A failed connection is retried; a JSON parse error is not.
        assertTrue(ApiClient.shouldQueueForRetry(ConnectException()))
        assertFalse(ApiClient.shouldQueueForRetry(JSONException("kapot")))
    }

    @Test fun queueKeepsOrderBlocksOnRejectionAndIsCapped() {
        // The first event is the one the server rejects below; the second is valid and queued
        // behind it.
        db.enqueue("work_event", event("apt-404"))
        db.enqueue("work_event", event("apt-1"))
        stub.setDown(true)
        // With the stub down, flush reports retryable and both events stay queued.
        assertTrue(SyncEngine.flush(token, db).retryable)
        assertEquals(2, db.pendingCount())
        stub.setDown(false)
        // Back up, the first event is rejected and counted as failed.
        assertEquals(1, SyncEngine.flush(token, db).failed)
        // The rejected head now blocks the queue: the valid event is kept and not sent, as the
        // empty work_events shows.
        assertTrue(SyncEngine.flush(token, db).blocked)
        assertEquals(1, db.pendingCount())
        assertEquals(0, stub.state().optJSONObject("work_events")?.length() ?: 0)
        // 498 more on top of the two earlier entries leave no capacity, and one further enqueue
        // throws OfflineCapacityException.
        db.enqueueBatch(List(498) { "work_event" to event("apt-1") })
        assertFalse(db.hasQueueCapacity())
        assertThrows(OfflineCapacityException::class.java) { db.enqueue("work_event", event("apt-1")) }
    }

    @Test fun deltaSyncFallsBackToSnapshotAndDropsRevokedStops() {
        // An unparseable cached route forces a full snapshot instead of a delta.
        db.cacheRoute(day, "{kapot", 0)
        val full = MobileDeltaSync.syncDay(token, db, day)
        assertTrue(full.refreshedSnapshot)
        assertEquals(3, full.route!!.getJSONArray("stops").length())
        db.enqueue("work_event", event("apt-2", "prj-2"))
        val moved = full.route!!.getJSONArray("stops").getJSONObject(1)
        val planner = ApiClient.login("planner@melvinor.test", "Welkom123!", null).token
        // The planner gives apt-2 to emp-2 at the same times with version 1, taking the stop away
        // from this technician.
        ApiClient.rescheduleAppointment(planner, "apt-2", moved.getString("starts_at"), moved.getString("ends_at"), 1, "Andere monteur", listOf("emp-2"))
        val delta = MobileDeltaSync.syncDay(token, db, day)
        // The delta drops that stop without a full snapshot; the cache keeps apt-1 and apt-3 and
        // nothing stays queued.
        assertEquals(1, delta.revokedStops)
        assertFalse(delta.refreshedSnapshot)
        assertEquals(listOf("apt-1", "apt-3"), JSONObject(db.cachedRoute(day)!!).getJSONArray("stops").let { s -> List(s.length()) { s.getJSONObject(it).getString("appointment_id") } })
        assertEquals(0, db.pendingCount())
    }

    /**
     * Polls every 50 ms for up to ten seconds and fails with timed out; used where no composition
     * is waited on.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition()) { assertTrue("timed out", System.currentTimeMillis() < until); Thread.sleep(50) }
    }
}
