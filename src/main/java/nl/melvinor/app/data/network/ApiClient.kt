/*
 * ApiClient is a stateless helper that makes every call to the mobile JSON API over
 * HttpURLConnection. Most endpoint functions only build a path, an optional JSON body, a bearer
 * token and extra headers, then pass them to request. request sends the call, returns the parsed
 * JSON object on a 2xx status, and otherwise throws ApiHttpException with the status and raw body.
 * downloadMedia and uploadProjectMedia open their own connections for binary data, but signal HTTP
 * errors the same way. Callers can pass the exceptions from any of these calls to
 * shouldQueueForRetry to decide whether to keep the work for later.
 */
package nl.melvinor.app.data.network

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/** Thin JSON client for the mobile API. */
object ApiClient {
    /**
     * The getter runs on every access, so a melvinor.api.base system property set at runtime takes
     * effect on the next call and overrides the BuildConfig value. Paths are appended as-is, so
     * the base must not end with a slash.
     */
    val BASE_URL get() = System.getProperty("melvinor.api.base") ?: nl.melvinor.app.BuildConfig.API_BASE_URL

    /**
     * Returns true for 401, 408, 429, any status of 500 or higher, and any IOException, such as
     * connect or read timeouts. It returns false for other 4xx codes (403 or 409 gives false, 503
     * gives true) and for other exceptions. This includes the plain IllegalStateException thrown
     * for oversized media or an unsupported recovery action.
     */
    fun shouldQueueForRetry(error: Throwable): Boolean = when (error) {
        is ApiHttpException -> error.statusCode == 401 || error.statusCode == 408 || error.statusCode == 429 || error.statusCode >= 500
        is IOException -> true
        else -> false
    }

    data class LoginResult(
        val token: String,
        val mfaSetupRequired: Boolean,
        val mfaVerified: Boolean,
    )

    /**
     * The response body is part of the exception message, so logging the message also logs
     * whatever the server returned.
     */
    class ApiHttpException(
        val statusCode: Int,
        val responseBody: String,
    ) : IllegalStateException("HTTP $statusCode: $responseBody")

    /**
     * The path must start with "/" and already contain any encoded query string. Only some callers
     * URL-encode their arguments.
     */
    fun request(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null, headers: Map<String, String> = emptyMap()): JSONObject {
        val connection = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 5000
            readTimeout = 10000
            setRequestProperty("Accept", "application/json")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            // The body is written inside apply, before responseCode is read. Endpoints with no
            // data pass JSONObject(), so the server receives "{}" with a JSON content type.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        /**
         * Reading responseCode completes the exchange. Connection or timeout failures surface here
         * as IOException, which shouldQueueForRetry treats as retryable.
         */
        val statusCode = connection.responseCode
        /**
         * errorStream can be null when the server sends no error body. In that case raw falls back
         * to "{}" instead of failing.
         */
        val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
        val raw = stream?.bufferedReader()?.use(BufferedReader::readText) ?: "{}"
        /**
         * The exception is thrown before any parsing, so non-JSON error pages reach the caller
         * intact in responseBody.
         */
        if (statusCode !in 200..299) throw ApiHttpException(statusCode, raw)
        /**
         * A success body must be a JSON object. A top-level array or other text makes JSONObject
         * throw JSONException, which shouldQueueForRetry does not retry.
         */
        return JSONObject(raw)
    }

    /**
     * A one-time code is added only when it is non-null and non-blank, so an empty field in the
     * form logs in without an "otp" key.
     */
    fun login(email: String, password: String, otp: String?): LoginResult {
        val payload = JSONObject().put("email", email).put("password", password)
        if (!otp.isNullOrBlank()) payload.put("otp", otp)
        val response = request("/api/v1/auth/login", method = "POST", body = payload)
        // optBoolean yields false when the flag is missing. getString on the next line throws
        // JSONException if access_token is absent.
        val mfaVerified = response.optBoolean("mfa_verified")
        return LoginResult(response.getString("access_token"), response.optBoolean("mfa_setup_required"), mfaVerified)
    }
    fun me(token: String): JSONObject = request("/api/v1/auth/me", token = token)
    fun mfaSetup(token: String): JSONObject = request("/api/v1/auth/mfa/setup", method = "POST", body = JSONObject(), token = token)
    fun mfaConfirm(token: String, code: String): JSONObject = request("/api/v1/auth/mfa/confirm", method = "POST", body = JSONObject().put("code", code), token = token)
    /**
     * Without an employeeId, the device is registered under a separate display name and the
     * employee_id key is left out entirely rather than sent as null.
     */
    fun registerDevice(token: String, employeeId: String?, deviceKey: String): JSONObject = request("/api/v1/devices/register", method = "POST", body = JSONObject().apply {
        put("device_key", deviceKey); put("platform", "android"); put("display_name", if (employeeId == null) "Melvinor Android beheer" else "Melvinor Android")
        if (employeeId != null) put("employee_id", employeeId)
    }, token = token)
    /**
     * The service date is URL-encoded because it goes into the query string.
     */
    fun snapshot(token: String, date: String): JSONObject = request("/api/v1/mobile/snapshot?service_date=${URLEncoder.encode(date, "UTF-8")}", token = token)
    /**
     * The page size is clamped before sending: 1000 becomes 500, and 0 or a negative value becomes
     * 1. after is a Long, so it needs no encoding.
     */
    fun syncChanges(token: String, after: Long, limit: Int = 250): JSONObject = request("/api/v1/sync/changes?after=$after&limit=${limit.coerceIn(1, 500)}", token = token)
    fun syncAck(token: String, deviceId: String, lastPulled: Long, lastApplied: Long): JSONObject = request("/api/v1/mobile/sync-ack", method = "POST", body = JSONObject().put("device_id", deviceId).put("last_pulled_sequence", lastPulled).put("last_applied_sequence", lastApplied), token = token)
    fun workEvent(token: String, payload: JSONObject): JSONObject = request("/api/v1/mobile/events", method = "POST", body = payload, token = token)
    fun startRoute(token: String, routeId: String): JSONObject = request("/api/v1/route-days/$routeId/start", method = "POST", body = JSONObject(), token = token)
    fun stopRoute(token: String, routeId: String): JSONObject = request("/api/v1/route-days/$routeId/stop", method = "POST", body = JSONObject(), token = token)
    /**
     * The caller supplies the Idempotency-Key. It must pass the same key when repeating a
     * completion so that both requests carry an identical header.
     */
    fun completeRoute(token: String, routeId: String, key: String): JSONObject = request("/api/v1/route-days/$routeId/complete", method = "POST", body = JSONObject(), token = token, headers = mapOf("Idempotency-Key" to key))
    fun postLocation(token: String, payload: JSONObject): JSONObject = request("/api/v1/mobile/location", method = "POST", body = payload, token = token)
    fun liveLocations(token: String): JSONObject = request("/api/v1/console/live-locations", token = token)
    fun requestGpsRefresh(token: String, employeeId: String): JSONObject = request("/api/v1/planner/gps-refresh/$employeeId", method = "POST", body = JSONObject(), token = token)

    // Planning incident and appointment commands.
    fun planningPolicy(token: String): JSONObject = request("/api/v1/planning/policy", token = token)
    /**
     * Only incidents with status open are requested. Other statuses need a different query.
     */
    fun planningIncidents(token: String): JSONObject = request("/api/v1/planning/incidents?status_filter=open", token = token)
    /**
     * severity defaults to "medium". notes is omitted only when null, so an empty string is still
     * sent.
     */
    fun createPlanningIncident(
        token: String,
        type: String,
        severity: String = "medium",
        notes: String? = null,
    ): JSONObject = request(
        "/api/v1/planning/incidents",
        method = "POST",
        token = token,
        body = JSONObject().put("incident_type", type).put("severity", severity).apply {
            if (notes != null) put("notes", notes)
        },
    )

    fun planningOptions(token: String, incidentId: String): JSONObject =
        request("/api/v1/planning/incidents/$incidentId/options", method = "POST", body = JSONObject(), token = token)

    /**
     * The body always sets confirm_apply to true. The caller's requestId and runId are forwarded
     * unchanged.
     */
    fun applyIncidentOption(
        token: String,
        incidentId: String,
        runId: String,
        action: String,
        selectedId: String,
        reason: String,
        requestId: String,
    ): JSONObject = request(
        "/api/v1/planning/incidents/$incidentId/apply-option",
        method = "POST",
        token = token,
        body = JSONObject().put("run_id", runId)
            .put("request_id", requestId)
            .put("action", action)
            .put("confirm_apply", true)
            .put("reason", reason)
            .apply {
                // The JSON key for selectedId depends on action. Any action other than
                // reassign_employee or swap_vehicle throws IllegalStateException while the body is
                // being built, before any network call.
                put(
                    when (action) {
                        "reassign_employee" -> "selected_employee_id"
                        "swap_vehicle" -> "selected_vehicle_id"
                        else -> error("Niet-ondersteunde herstelactie")
                    },
                    selectedId,
                )
            },
    )

    fun acknowledgeIncident(token: String, incidentId: String): JSONObject =
        request("/api/v1/planning/incidents/$incidentId/acknowledge", method = "POST", body = JSONObject(), token = token)

    /**
     * The note is sent as resolution_note even if it is blank.
     */
    fun resolveIncident(token: String, incidentId: String, note: String): JSONObject =
        request(
            "/api/v1/planning/incidents/$incidentId/resolve",
            method = "POST",
            token = token,
            body = JSONObject().put("resolution_note", note),
        )

    /**
     * Employee ids go out as a JSON array. The Idempotency-Key header works as in completeRoute.
     */
    fun proposeAppointment(
        token: String,
        projectId: String,
        startsAt: String,
        endsAt: String,
        employeeIds: List<String>,
        key: String,
    ): JSONObject = request(
        "/api/v1/projects/$projectId/proposed-appointments",
        method = "POST",
        token = token,
        headers = mapOf("Idempotency-Key" to key),
        body = JSONObject()
            .put("starts_at", startsAt)
            .put("ends_at", endsAt)
            .put("employee_ids", JSONArray(employeeIds)),
    )

    /**
     * The version the caller last read goes out as expected_version. queue_calendar_sync is always
     * true, so this method cannot reschedule without that flag.
     */
    fun rescheduleAppointment(
        token: String,
        appointmentId: String,
        startsAt: String,
        endsAt: String,
        expectedVersion: Int,
        reason: String,
        employeeIds: List<String>,
    ): JSONObject = request(
        "/api/v1/appointments/$appointmentId/reschedule",
        method = "POST",
        token = token,
        body = JSONObject()
            .put("starts_at", startsAt)
            .put("ends_at", endsAt)
            .put("expected_version", expectedVersion)
            .put("reason", reason)
            .put("queue_calendar_sync", true)
            .put("employee_ids", JSONArray(employeeIds)),
    )

    /**
     * customer_confirmed is always false here. There is no parameter to send true.
     */
    fun confirmPlanningAppointment(
        token: String,
        appointmentId: String,
        expectedVersion: Int,
    ): JSONObject = request(
        "/api/v1/appointments/$appointmentId/confirm",
        method = "POST",
        token = token,
        body = JSONObject()
            .put("expected_version", expectedVersion)
            .put("customer_confirmed", false),
    )


    fun setAgendaAppointmentStatus(
        token: String,
        appointmentId: String,
        expectedVersion: Int,
        status: String,
        reason: String,
    ): JSONObject = request(
        "/api/v1/agenda/appointment/$appointmentId/status",
        method = "POST",
        token = token,
        body = JSONObject()
            .put("expected_version", expectedVersion)
            .put("status", status)
            .put("reason", reason),
    )

    /**
     * The result count is fixed at 20. The appointment being moved is passed as
     * exclude_appointment_id.
     */
    fun planningRecommendations(
        token: String,
        projectId: String,
        startDate: String,
        endDate: String,
        excludeAppointmentId: String,
    ): JSONObject = request(
        "/api/v1/projects/$projectId/planning-recommendations",
        method = "POST",
        token = token,
        body = JSONObject()
            .put("start_date", startDate)
            .put("end_date", endDate)
            .put("max_results", 20)
            .put("exclude_appointment_id", excludeAppointmentId),
    )

    /**
     * Sends the proposed times, version and reason for a customer move. customerMoveConfirm takes
     * only a preview identifier, so these values travel only in this call.
     */
    fun customerMovePreview(
        token: String,
        appointmentId: String,
        startsAt: String,
        endsAt: String,
        expectedVersion: Int,
        reason: String,
    ): JSONObject = request(
        "/api/v1/appointments/$appointmentId/customer-move-preview",
        method = "POST",
        token = token,
        body = JSONObject()
            .put("starts_at", startsAt)
            .put("ends_at", endsAt)
            .put("expected_version", expectedVersion)
            .put("reason", reason),
    )

    /**
     * Only preview_id and a fixed confirm_customer_move flag are sent.
     */
    fun customerMoveConfirm(
        token: String,
        appointmentId: String,
        previewId: String,
    ): JSONObject = request(
        "/api/v1/appointments/$appointmentId/customer-move-confirm",
        method = "POST",
        token = token,
        body = JSONObject()
            .put("preview_id", previewId)
            .put("confirm_customer_move", true),
    )

    fun users(token: String): JSONObject = request("/api/v1/users", token = token)
    fun consoleBootstrap(token: String): JSONObject = request("/api/v1/console/bootstrap", token = token)
    fun projects(token: String): JSONObject = request("/api/v1/console/module/projects", token = token)
    fun projectDetail(token: String, projectId: String): JSONObject = request("/api/v1/projects/$projectId", token = token)

    /**
     * The default limit is 12 * 1024 * 1024 = 12,582,912 bytes. Unlike the other path ids, mediaId
     * is URL-encoded.
     */
    fun downloadMedia(token: String, mediaId: String, maxBytes: Int = 12 * 1024 * 1024): ByteArray {
        val connection = (URL("$BASE_URL/api/v1/media/${URLEncoder.encode(mediaId, "UTF-8")}").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 7000; readTimeout = 20000
            setRequestProperty("Accept", "image/*"); setRequestProperty("Authorization", "Bearer $token")
        }
        val statusCode = connection.responseCode
        // Error bodies are read only on failure. A missing errorStream becomes "{}", as in
        // request.
        if (statusCode !in 200..299) {
            val raw = connection.errorStream?.bufferedReader()?.use(BufferedReader::readText) ?: "{}"
            throw ApiHttpException(statusCode, raw)
        }
        // contentLengthLong is -1 when the server sends no length. The early check therefore only
        // rejects lengths that are declared and too large.
        val declared = connection.contentLengthLong
        if (declared > maxBytes) throw IllegalStateException("media te groot voor voorbeeld")
        // The initial buffer size is the declared length when positive, otherwise 64 KiB, and
        // never more than maxBytes. A declared length of 5,000 gives 5,000, and an unknown length
        // gives 65,536. toInt cannot overflow because declared is at most maxBytes at this point.
        val output = ByteArrayOutputStream(minOf(if (declared > 0) declared.toInt() else 64 * 1024, maxBytes))
        connection.inputStream.use { input ->
            val buffer = ByteArray(16 * 1024)
            var total = 0
            // The running total is checked after every read, so a body without a length or with a
            // wrong one is still capped. With maxBytes 20,000, the second 16 KiB read brings the
            // total to 32,768 and throws before anything is written past the limit.
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                total += count
                if (total > maxBytes) throw IllegalStateException("media te groot voor voorbeeld")
                output.write(buffer, 0, count)
            }
        }
        return output.toByteArray()
    }

    fun reports(token: String): JSONObject = request("/api/v1/console/module/reports", token = token)
    fun aftercare(token: String): JSONObject = request("/api/v1/console/module/aftercare", token = token)
    /**
     * When notes is null or blank, the body is just "{}".
     */
    fun resolveAftercare(token: String, projectId: String, notes: String? = null): JSONObject =
        request("/api/v1/projects/$projectId/aftercare/resolve", method = "POST", token = token, body = JSONObject().apply { if (!notes.isNullOrBlank()) put("notes", notes) })
    fun finance(token: String): JSONObject = request("/api/v1/console/module/finance", token = token)

    fun invoiceCompletionReview(token: String, invoiceId: String): JSONObject =
        request("/api/v1/invoice-drafts/$invoiceId/completion-review", token = token)

    /**
     * This is the only PUT in the client. The price is an integer number of cents, and a blank
     * reason is left out.
     */
    fun setCompletionLinePrice(
        token: String,
        lineId: String,
        unitPriceCents: Int,
        reason: String? = null,
    ): JSONObject = request(
        "/api/v1/completion-work-lines/$lineId/price",
        method = "PUT",
        token = token,
        body = JSONObject().apply {
            put("unit_price_cents", unitPriceCents)
            if (!reason.isNullOrBlank()) put("reason", reason)
        },
    )

    /**
     * As with approveInvoiceDraft, expected_version is always sent and reason only when non-blank.
     */
    fun releaseCompletionReview(
        token: String,
        invoiceId: String,
        expectedVersion: Int,
        reason: String? = null,
    ): JSONObject = request(
        "/api/v1/invoice-drafts/$invoiceId/release-completion-review",
        method = "POST",
        token = token,
        body = JSONObject().apply {
            put("expected_version", expectedVersion)
            if (!reason.isNullOrBlank()) put("reason", reason)
        },
    )

    fun approveInvoiceDraft(
        token: String,
        invoiceId: String,
        expectedVersion: Int,
        reason: String? = null,
    ): JSONObject = request(
        "/api/v1/invoice-drafts/$invoiceId/approve",
        method = "POST",
        token = token,
        body = JSONObject().apply {
            put("expected_version", expectedVersion)
            if (!reason.isNullOrBlank()) put("reason", reason)
        },
    )
    /**
     * The reason is required and sent as-is.
     */
    fun blockUserAndWipe(token: String, userId: String, reason: String): JSONObject = request("/api/v1/users/$userId/block-and-wipe", method = "POST", body = JSONObject().put("reason", reason), token = token)
    /**
     * No token is sent. The update manifest and contract calls work without a signed-in user.
     */
    fun updateManifest(): JSONObject = request("/api/v1/app/update?platform=android&channel=private")
    fun contract(): JSONObject = request("/api/v1/meta/contract")
    /**
     * Device-control calls authenticate with the X-Device-Control-Token header instead of a bearer
     * token.
     */
    fun deviceControlStatus(control: String): JSONObject = request("/api/v1/device-control/status", headers = mapOf("X-Device-Control-Token" to control))
    fun wipeAck(control: String): JSONObject = request("/api/v1/device-control/wipe-ack", method = "POST", body = JSONObject(), headers = mapOf("X-Device-Control-Token" to control))
    fun claimSmsJob(token: String, deviceId: String): JSONObject = request("/api/v1/mobile/sms-jobs/claim", method = "POST", body = JSONObject().put("device_id", deviceId), token = token)
    /**
     * error_code is added only when error is non-null.
     */
    fun smsJobResult(token: String, jobId: String, status: String, error: String? = null): JSONObject = request("/api/v1/mobile/sms-jobs/$jobId/result", method = "POST", body = JSONObject().put("status", status).apply { if (error != null) put("error_code", error) }, token = token)
    fun submitCompletion(token: String, projectId: String, payload: JSONObject): JSONObject = request("/api/v1/projects/$projectId/completion", method = "POST", body = payload, token = token)
    fun completionAction(token: String, appointmentId: String, action: String, reason: String): JSONObject = request(
        "/api/v1/appointments/$appointmentId/completion-action",
        method = "POST",
        body = JSONObject().put("action", action).put("reason", reason),
        token = token
    )

    /**
     * The device id and SHA-256 string are forwarded unchanged.
     */
    fun mediaAck(token: String, mediaId: String, deviceId: String, sha256: String): JSONObject =
        request("/api/v1/mobile/media/$mediaId/ack", method = "POST", body = JSONObject().put("device_id", deviceId).put("sha256", sha256), token = token)

    /**
     * require throws IllegalArgumentException for a missing or empty file before any connection is
     * opened. shouldQueueForRetry does not retry that exception.
     */
    fun uploadProjectMedia(token: String, projectId: String, mediaKind: String, file: File): JSONObject {
        require(file.exists() && file.length() > 0L) { "media file missing" }
        // The boundary is built from System.nanoTime. It must not occur inside the file bytes for
        // the multipart body to stay valid.
        val boundary = "----Melvinor${System.nanoTime()}"
        // Only media_kind is encoded. projectId is inserted into the path as-is.
        val path = "/api/v1/projects/$projectId/media?media_kind=${URLEncoder.encode(mediaKind, "UTF-8")}"
        val connection = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 7000; readTimeout = 20000; doOutput = true
            setRequestProperty("Accept", "application/json"); setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        // The MIME type comes from the lowercased extension, so "scan.PDF" becomes
        // application/pdf. Any unlisted extension, such as heic, falls back to image/jpeg.
        val mime = when (file.extension.lowercase()) { "png" -> "image/png"; "webp" -> "image/webp"; "pdf" -> "application/pdf"; else -> "image/jpeg" }
        // The body has a single part named "file". Double quotes are removed from the filename so
        // they cannot break the Content-Disposition header.
        connection.outputStream.buffered().use { output ->
            fun text(value: String) = output.write(value.toByteArray(Charsets.UTF_8))
            text("--$boundary\r\n"); text("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name.replace("\"", "")}\"\r\n")
            // The file is streamed straight into the connection rather than loaded into memory.
            // The closing boundary has the trailing "--" that ends the multipart body.
            text("Content-Type: $mime\r\n\r\n"); file.inputStream().use { it.copyTo(output) }; text("\r\n--$boundary--\r\n")
        }
        // The response is handled the same way as in request: 2xx JSON is parsed, and anything
        // else becomes ApiHttpException.
        val statusCode = connection.responseCode
        val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
        val raw = stream?.bufferedReader()?.use(BufferedReader::readText) ?: "{}"
        if (statusCode !in 200..299) throw ApiHttpException(statusCode, raw)
        return JSONObject(raw)
    }

}
