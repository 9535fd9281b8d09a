/*
 * Runs a foreground service that samples location for one active route and sends the best fix of
 * each sampling cycle to the backend, together with delta sync, queue flushing and SMS jobs.
 * onStartCommand takes the route and appointment ids from the intent or the offline store and
 * saves them. It then starts a route refresh loop that repeats every 15 s and a cycle of sampling
 * windows. Timers and location callbacks run on the main looper, and all network work runs on one
 * single-thread executor, so those tasks run one at a time. routeId, appointmentId and
 * returningHome are shared by both threads. Tracking ends through stopTracking when the backend no
 * longer reports the route as active, when no stop follows a revoked one, or when the device is
 * reported home.
 */
package nl.melvinor.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.util.concurrent.Executors
import nl.melvinor.app.data.MobileDeltaSync
import nl.melvinor.app.data.SyncEngine
import nl.melvinor.app.data.local.OfflineStore
import nl.melvinor.app.data.network.ApiClient
import nl.melvinor.app.security.SecureTokenStore
import nl.melvinor.app.sms.SimSms
import org.json.JSONObject

class LocationTrackingService : Service(), LocationListener {
  private lateinit var lm: LocationManager
  private lateinit var db: OfflineStore
  private lateinit var secure: SecureTokenStore
  /**
   * A single thread keeps snapshot refreshes and location uploads from overlapping, so their store
   * writes happen in the order they were submitted.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())
  private var routeId: String? = null
  private var appointmentId: String? = null
  private var bestLocation: Location? = null
  /**
   * Gates onLocationChanged; fixes are collected only while a window is open, and bestLocation
   * holds the most accurate one so far.
   */
  private var qualityWindowOpen = false
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    db = OfflineStore(this)
    secure = SecureTokenStore(this)
    lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    createChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      stopTracking()
      return START_NOT_STICKY
    }
    // Intent extras take priority; after a sticky restart the intent is null, so the ids saved
    // below are used instead.
    routeId = intent?.getStringExtra(EXTRA_ROUTE_ID) ?: db.get("active_route_id")
    appointmentId = intent?.getStringExtra(EXTRA_APPOINTMENT_ID) ?: db.get("active_appointment_id")
    if (routeId == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Saved so that a START_STICKY restart with a null intent can recover the route.
    db.put("active_route_id", routeId!!)
    appointmentId?.let { db.put("active_appointment_id", it) }
    // Called right after the start command, as startForegroundService in start() requires, and
    // before any tracking begins.
    startForeground(LOCATION_NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle("Melvinor werkroute actief")
      .setContentText("GPS, ETA en route-updates blijven actief op de achtergrond")
      .setOngoing(true).build())
    startBackgroundRefresh()
    startTracking()
    return START_STICKY
  }

  /**
   * Held as fields so that removeCallbacks can cancel exactly these instances.
   */
  private val startNextQualityWindow = Runnable { startQualityWindow() }
  private val finishQualityWindow = Runnable { finishQualityWindow() }

  /**
   * Reposts itself every ROUTE_REFRESH_MS; only removeCallbacks in stopTracking or onDestroy ends
   * the loop.
   */
  private val refreshActiveRoute = object : Runnable {
    override fun run() {
      refreshRouteSnapshot()
      mainHandler.postDelayed(this, ROUTE_REFRESH_MS)
    }
  }

  private fun startBackgroundRefresh() {
    // Removing the loop first means a repeated start command restarts it instead of running a
    // second copy.
    mainHandler.removeCallbacks(refreshActiveRoute)
    mainHandler.post(refreshActiveRoute)
  }

  /**
   * Written by the refresh on the executor and read by processLocation; while true, appointment
   * reselection and SMS handling are skipped.
   */
  private var returningHome = false

  private fun refreshRouteSnapshot() {
    executor.execute {
      if (RemoteWipe.check(this, db, secure)) { stopSelf(); return@execute }
      val token = secure.load("session") ?: return@execute
      try {
        val snapshot = ApiClient.snapshot(token, LocalDate.now().toString())
        db.cacheRoute(
          LocalDate.now().toString(),
          snapshot.toString(),
          snapshot.optLong("sync_cursor"))
        val route = snapshot.optJSONObject("route")
        val sameActiveRoute = route?.optString("id") == routeId
        val status = route?.optString("status").orEmpty()
        // Example: the route id matches, status is "completed", home_tracking_available is true
        // and home_eta_status is "en_route", so this is true. Once home_eta_status becomes "home"
        // it is false, and the else branch below stops tracking.
        returningHome = sameActiveRoute && status == "completed" &&
          route?.optBoolean("home_tracking_available") == true &&
          route?.optString("home_eta_status") != "home"
        // Any other case (no route, a different route, or another status) ends tracking. The stop
        // is posted to the main thread because stopTracking removes handler callbacks.
        if (sameActiveRoute && (status == "in_progress" || returningHome)) {
          if (returningHome) {
            appointmentId = null
            db.remove("active_appointment_id")
            updateNotification("Terugreis naar huis; werkdagtracking actief")
            // On the way home no appointment is selected, so location posts carry no
            // appointment_id.
            return@execute
          } else {
            updateNotification("GPS, ETA en route-updates blijven actief op de achtergrond")
          }
          // Only the first open stop counts; a blank id there means no active appointment
          val nextAppointmentId = snapshot.optJSONArray("stops")?.let { stops ->
            (0 until stops.length()).asSequence().mapNotNull { index -> stops.optJSONObject(index) }
              .firstOrNull { stop ->
                val value = stop.optString("appointment_status")
                // A stop with a missing status reads as "" and so counts as open.
                value !in setOf("completed", "cancelled")
              }
              ?.optString("appointment_id")?.takeIf { it.isNotBlank() && it != "null" }
          }
          if (nextAppointmentId != appointmentId) {
            appointmentId = nextAppointmentId
            if (nextAppointmentId != null) db.put("active_appointment_id", nextAppointmentId)
            else db.remove("active_appointment_id")
          }
        } else {
          mainHandler.post { stopTracking() }
        }
      } catch (_: Exception) { }
    }
  }

  /**
   * Reuses the foreground notification id, so the visible notification text is replaced rather
   * than a new one added.
   */
  private fun updateNotification(text: String) {
    val notification = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("Melvinor werkroute actief")
      .setContentText(text).setOngoing(true).build()
    (getSystemService(NotificationManager::class.java))?.notify(LOCATION_NOTIFICATION_ID, notification)
  }

  private fun startTracking() {
    // Either fine or coarse permission is enough; with neither, the service stops without
    // requesting updates.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED &&
      ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      stopSelf(); return
    }
    try {
      // GPS every 2 s and network every 5 s, with no minimum distance, both delivered on the main
      // looper. If neither provider is enabled, the windows still cycle but collect nothing.
      if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) lm.requestLocationUpdates(
        LocationManager.GPS_PROVIDER, 2_000, 0f, this, Looper.getMainLooper())
      if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) lm.requestLocationUpdates(
        LocationManager.NETWORK_PROVIDER, 5_000, 0f, this, Looper.getMainLooper())
      // Each cycle is a 10 s window and then 50 s idle, so at most one fix is processed about
      // every 60 s.
      startQualityWindow()
    } catch (_: SecurityException) { stopSelf() }
  }

  private fun startQualityWindow() {
    // Clearing both pending callbacks ensures that only one cycle is ever scheduled.
    mainHandler.removeCallbacks(finishQualityWindow)
    mainHandler.removeCallbacks(startNextQualityWindow)
    bestLocation = null
    qualityWindowOpen = true
    mainHandler.postDelayed(finishQualityWindow, QUALITY_WINDOW_MS)
  }

  private fun finishQualityWindow() {
    qualityWindowOpen = false
    val selected = bestLocation
    bestLocation = null
    selected?.let(::processLocation)
    // The next window is scheduled even when this one caught no fix.
    mainHandler.postDelayed(startNextQualityWindow, QUALITY_IDLE_MS)
  }

  override fun onLocationChanged(location: Location) {
    if (!qualityWindowOpen) return
    val current = bestLocation
    // A smaller accuracy radius wins, and ties go to the later fix. Example: 12 m then 8 m keeps
    // the 8 m fix; a later 8 m fix replaces it.
    if (current == null || location.accuracy < current.accuracy ||
      location.accuracy == current.accuracy && location.time > current.time) {
      // Keeps its own copy, so the stored fix does not depend on the object passed to the
      // callback.
      bestLocation = Location(location)
    }
  }

  private fun processLocation(location: Location) {
    executor.execute {
      if (RemoteWipe.check(this, db, secure)) { stopSelf(); return@execute }
      val token = secure.load("session") ?: return@execute
      // With no session, device id or route, the fix is dropped without an upload.
      val deviceId = db.get("device_id") ?: return@execute
      val activeRouteId = routeId ?: return@execute
      val now = System.currentTimeMillis()
      val lastDeltaSync = db.get("last_delta_sync_ms")?.toLongOrNull() ?: 0L
      // Delta sync runs at most once per 60 s. A missing or unparsable timestamp reads as 0, so
      // the first fix syncs. The time is saved only when there is no error, so a failed sync is
      // retried on the next fix.
      if (now - lastDeltaSync >= 60_000L) {
        try {
          val result = MobileDeltaSync.syncDay(token, db, LocalDate.now().toString())
          if (result.lastError == null) db.put("last_delta_sync_ms", now.toString())
          // Keep the current appointment while it is still listed; otherwise move to the first open stop
          if (!returningHome) result.route?.let { validated ->
            val stops = validated.optJSONArray("stops")
            // When appointmentId is null the match never succeeds, so a new open stop is always
            // chosen.
            val currentStillListed = stops != null && (0 until stops.length()).any { index ->
              val stop = stops.optJSONObject(index) ?: return@any false
              stop.optString("appointment_id") == appointmentId
            }
            if (!currentStillListed) {
              appointmentId =
                if (stops == null) null
                else (0 until stops.length()).firstNotNullOfOrNull { i ->
                  val stop = stops.optJSONObject(i) ?: return@firstNotNullOfOrNull null
                  val status = stop.optString("appointment_status")
                  stop.optString("appointment_id").takeIf {
                    status !in setOf("completed", "cancelled") && it.isNotBlank()
                  }
                }
              appointmentId?.let { db.put("active_appointment_id", it) }
                ?: db.remove("active_appointment_id")
              // Taak voltooid/ingetrokken zonder opvolger → route is ten einde
              if (appointmentId == null && result.revokedStops > 0) { mainHandler.post { stopTracking() }; return@execute }
            }
          }
        } catch (_: Exception) { }
      }
      // The upload runs for every processed fix, whatever the sync outcome was.
      try {
        val payload = JSONObject().put("device_id", deviceId).put("route_day_id", activeRouteId)
          .put("latitude", location.latitude).put("longitude", location.longitude)
          .put("accuracy_m", location.accuracy.toDouble())
          .put("captured_at", java.time.Instant.ofEpochMilli(location.time).toString())
        if (location.hasSpeed()) payload.put("speed_mps", location.speed.toDouble())
        if (location.hasBearing()) payload.put("bearing_deg", location.bearing.toDouble())
        appointmentId?.let { payload.put("appointment_id", it) }
        val locationResponse = ApiClient.postLocation(token, payload)
        // Queued offline changes are flushed after each post. If postLocation throws, the flush
        // and the SMS step are skipped for this fix.
        SyncEngine.flush(token, db)
        if (!returningHome) processSms(token, deviceId)
        if (locationResponse.optJSONObject("home_tracking")?.optString("status") == "home") {
          mainHandler.post { stopTracking() }
        }
      } catch (_: Exception) { }
    }
  }

  /**
   * Claims at most one job per processed fix. A send failure is reported with the exception class
   * name, capped at 120 characters. Failures of the claim or of the report are dropped.
   */
  private fun processSms(token: String, deviceId: String) {
    try {
      val job = ApiClient.claimSmsJob(token, deviceId).optJSONObject("job") ?: return
      val jobId = job.getString("id")
      try {
        SimSms.sendAutomatic(this, job.getString("phone"), job.getString("message_text"))
      } catch (error: Exception) {
        ApiClient.smsJobResult(token, jobId, "failed", error.javaClass.simpleName.take(120))
        return
      }
      ApiClient.smsJobResult(token, jobId, "sent")
    } catch (_: Exception) { }
  }

  /**
   * Clearing the saved ids means a later sticky restart with a null intent finds no route and
   * stops itself.
   */
  private fun stopTracking() {
    mainHandler.removeCallbacks(finishQualityWindow)
    mainHandler.removeCallbacks(startNextQualityWindow)
    mainHandler.removeCallbacks(refreshActiveRoute)
    qualityWindowOpen = false
    bestLocation = null
    try { lm.removeUpdates(this) } catch (_: Exception) { }
    db.remove("active_route_id"); db.remove("active_appointment_id")
    stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
  }

  /**
   * Unlike stopTracking, this keeps the saved ids, so a sticky restart resumes the same route.
   * shutdownNow interrupts a network task that is still running.
   */
  override fun onDestroy() {
    mainHandler.removeCallbacks(finishQualityWindow)
    mainHandler.removeCallbacks(startNextQualityWindow)
    mainHandler.removeCallbacks(refreshActiveRoute)
    try { lm.removeUpdates(this) } catch (_: Exception) { }; executor.shutdownNow(); super.onDestroy()
  }
  private fun createChannel() {
    (getSystemService(NotificationManager::class.java))?.createNotificationChannel(NotificationChannel(
      CHANNEL, "Actieve werkroute", NotificationManager.IMPORTANCE_LOW))
  }

  companion object {
    const val ACTION_START = "nl.melvinor.app.START_ROUTE_GPS"
    const val ACTION_STOP = "nl.melvinor.app.STOP_ROUTE_GPS"
    const val EXTRA_ROUTE_ID = "route_id"
    const val EXTRA_APPOINTMENT_ID = "appointment_id"
    private const val CHANNEL = "melvinor_route_location"
    /**
     * The same id serves startForeground and updateNotification.
     */
    private const val LOCATION_NOTIFICATION_ID = 44
    private const val ROUTE_REFRESH_MS = 15_000L
    private const val QUALITY_WINDOW_MS = 10_000L
    private const val QUALITY_IDLE_MS = 50_000L
    /**
     * onStartCommand does not check ACTION_START; any action other than ACTION_STOP starts
     * tracking.
     */
    fun start(context: Context, routeId: String, appointmentId: String?) {
      val intent = Intent(context, LocationTrackingService::class.java).setAction(ACTION_START)
        .putExtra(EXTRA_ROUTE_ID, routeId).apply { appointmentId?.let { putExtra(EXTRA_APPOINTMENT_ID, it) } }
      ContextCompat.startForegroundService(context, intent)
    }
    /**
     * If the service is not running, this creates it only to run stopTracking, which clears the
     * saved ids and stops it again.
     */
    fun stop(context: Context) {
      context.startService(Intent(context, LocationTrackingService::class.java).setAction(ACTION_STOP))
    }
  }
}
