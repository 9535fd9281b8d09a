/*
 * Stand-in for the Melvinor HTTP API: the technician's phone (API.md section 3) - day snapshot, sync
 * change feed and ack, work events, location with home tracking, SMS jobs, media upload/ack/download
 * and route-day start/stop/complete.
 */
package nl.melvinor.stub;

import static nl.melvinor.stub.ApiStub.err;
import static nl.melvinor.stub.ApiStub.nowIso;
import static nl.melvinor.stub.ApiStub.obj;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileRoutes {
    private MobileRoutes() { }

    static final Set<String> MEDIA_KINDS = Set.of("before", "during", "after", "signature", "document");
    static final Set<String> INCIDENT_TYPES = Set.of("no_access", "weather_hold", "traffic_delay", "equipment_failure", "vehicle_breakdown",
            "employee_unavailable", "material_shortage", "urgent_job", "customer_cancelled", "gps_stale", "job_overrun");

    static void register(ApiStub s) {
        // 3.1 the day as the phone sees it
        s.on("GET", "/api/v1/mobile/snapshot", r -> {
            String date = r.q.getOrDefault("service_date", ApiStub.today().toString());
            ApiStub.date(date, "service_date");
            String employeeId = r.user.optString("employee_id", "");
            if (r.q.containsKey("employee_id") && s.can(r, "planning.read")) employeeId = r.q.get("employee_id");
            JSONObject route = null;
            for (JSONObject rd : s.list("route_days")) {
                if (rd.optString("employee_id").equals(employeeId) && rd.optString("service_date").equals(date)) route = rd;
            }
            JSONArray stops = new JSONArray();
            if (route != null) for (JSONObject a : stopsOf(s, route.getString("id"))) stops.put(stop(s, a));
            return obj("service_date", date, "sync_cursor", s.state().optLong("sequence"), "generated_at", nowIso(),
                    "route", route == null ? null : routeJson(s, route), "stops", stops);
        });

        // 3.2 change feed after a sequence
        s.on("GET", "/api/v1/sync/changes", r -> {
            long after = parseLong(r.q.get("after"), 0);
            int limit = Math.max(1, Math.min(500, AuthRoutes.parseInt(r.q.get("limit"), 250)));
            String emp = r.user.optString("employee_id", "");
            boolean all = emp.isEmpty() || s.can(r, "planning.read");
            JSONArray log = s.state().optJSONArray("changes");
            JSONArray items = new JSONArray();
            int scanned = 0;
            long next = after;
            for (int i = 0; log != null && i < log.length() && scanned < limit; i++) {
                JSONObject c = log.getJSONObject(i);
                long seq = c.getLong("sequence");
                if (seq <= after) continue;
                scanned++;
                next = seq;
                List<String> audience = ApiStub.strings(c.optJSONArray("employee_ids"));
                if (!all && !audience.isEmpty() && !audience.contains(emp)) continue;
                items.put(obj("sequence", seq, "entity_type", c.optString("entity_type"), "operation", c.optString("operation"),
                        "payload", c.optJSONObject("payload"), "changed_at", c.optString("created_at")));
            }
            return obj("after", after, "scanned", scanned, "next_after", next, "items", items, "latest_sequence", s.state().optLong("sequence"));
        });

        // 3.3 the phone confirms how far it pulled and applied
        s.on("POST", "/api/v1/mobile/sync-ack", r -> {
            JSONObject d = ownDevice(s, r, r.str("device_id"));
            long pulled = r.body.optLong("last_pulled_sequence", -1), applied = r.body.optLong("last_applied_sequence", -1);
            if (pulled < 0 || applied < 0) throw err(422, "last_pulled_sequence en last_applied_sequence zijn verplicht");
            if (pulled > s.state().optLong("sequence") || applied > pulled) throw err(422, "Sequentie ligt voorbij de server");
            d.put("last_pulled_sequence", Math.max(pulled, d.optLong("last_pulled_sequence")))
             .put("last_applied_sequence", Math.max(applied, d.optLong("last_applied_sequence")))
             .put("last_seen_at", nowIso()).put("last_ack_at", nowIso());
            return obj("device_id", d.getString("id"), "last_pulled_sequence", d.getLong("last_pulled_sequence"),
                    "last_applied_sequence", d.getLong("last_applied_sequence"), "acknowledged_at", d.getString("last_ack_at"));
        });

        // 3.4 work events (idempotent on client_event_id)
        s.on("POST", "/api/v1/mobile/events", r -> {
            String clientId = r.str("client_event_id");
            return s.once("event " + r.userId(), clientId, () -> {
                String type = r.str("event_type"), deviceId = r.str("device_id");
                ownDevice(s, r, deviceId);
                JSONObject a = s.get("appointments", r.str("appointment_id"), "Afspraak niet gevonden");
                String projectId = r.optStr("project_id");
                if (projectId != null && !projectId.equals(a.optString("project_id"))) throw err(422, "project_id hoort niet bij deze afspraak");
                String emp = r.user.optString("employee_id", "");
                if (!ApiStub.strings(a.optJSONArray("employee_ids")).contains(emp) && !s.can(r, "planning.manage")) {
                    throw err(403, "Deze afspraak is niet aan jou toegewezen");
                }
                String capturedAt = r.optStr("captured_at");
                if (capturedAt != null) ApiStub.time(capturedAt, "captured_at");
                JSONObject payload = r.body.optJSONObject("payload") == null ? new JSONObject() : r.body.optJSONObject("payload");
                String status = statusFor(type);
                String before = a.optString("status");
                if (status != null && !Set.of("completed", "cancelled").contains(before)) {
                    a.put("status", status).put("version", a.optInt("version", 1) + 1).put("updated_at", nowIso());
                    if (status.equals("completed")) a.put("completed_at", capturedAt == null ? nowIso() : capturedAt);
                    s.change("appointment", "update", obj("appointment_id", a.getString("id"), "project_id", a.optString("project_id")),
                            a.optJSONArray("employee_ids"));
                }
                if (type.equals("job_skipped")) {
                    String reason = payload.optString("reason_code", "");
                    JSONObject p = s.coll("projects").optJSONObject(a.optString("project_id"));
                    JSONObject rd = s.coll("route_days").optJSONObject(a.optString("route_day_id"));
                    s.putIn("incidents", obj("id", s.newId("inc"), "incident_type", INCIDENT_TYPES.contains(reason) ? reason : "customer_cancelled",
                            "severity", "medium", "status", "open", "project_id", a.optString("project_id"), "employee_id", emp.isEmpty() ? null : emp,
                            "vehicle_id", rd == null ? null : rd.opt("vehicle_id"), "route_day_id", a.opt("route_day_id"),
                            "service_date", rd == null ? null : rd.opt("service_date"), "affected_count", 1,
                            "notes", "Overgeslagen (" + reason + ", " + payload.optString("resolution") + "): " + payload.optString("note")
                                    + (p == null ? "" : " - " + p.optString("project_number")),
                            "created_at", nowIso(), "resolution_note", null));
                }
                JSONObject ev = obj("id", s.newId("evt"), "client_event_id", clientId, "device_id", deviceId, "user_id", r.userId(),
                        "event_type", type, "captured_at", capturedAt, "appointment_id", a.getString("id"), "project_id", a.optString("project_id"),
                        "payload", payload, "received_at", nowIso(), "status_before", before, "status_after", a.optString("status"));
                s.putIn("work_events", ev);
                return obj("id", ev.getString("id"), "client_event_id", clientId, "accepted", true, "event_type", type,
                        "appointment_id", a.getString("id"), "appointment_status", a.optString("status"), "received_at", ev.getString("received_at"));
            });
        });

        // 3.5 GPS sample; while returning home answers the home tracking status
        s.on("POST", "/api/v1/mobile/location", r -> {
            JSONObject d = ownDevice(s, r, r.str("device_id"));
            JSONObject rd = s.get("route_days", r.str("route_day_id"), "Routedag niet gevonden");
            if (!rd.optString("employee_id").equals(r.user.optString("employee_id")) && !s.can(r, "planning.manage")) {
                throw err(403, "Deze routedag is niet van jou");
            }
            double lat = number(r.body, "latitude", -90, 90), lon = number(r.body, "longitude", -180, 180);
            double acc = r.body.has("accuracy_m") ? number(r.body, "accuracy_m", 0, 100000) : -1;
            String capturedAt = r.optStr("captured_at") == null ? nowIso() : r.optStr("captured_at");
            ApiStub.time(capturedAt, "captured_at");
            JSONObject sample = obj("id", s.newId("loc"), "device_id", d.getString("id"), "employee_id", rd.optString("employee_id"),
                    "route_day_id", rd.getString("id"), "latitude", lat, "longitude", lon, "accuracy_m", acc < 0 ? null : acc,
                    "speed_mps", r.body.opt("speed_mps"), "bearing_deg", r.body.opt("bearing_deg"), "appointment_id", r.body.opt("appointment_id"),
                    "captured_at", capturedAt, "received_at", nowIso());
            s.putIn("location_samples", sample);
            d.put("last_seen_at", nowIso());
            rd.put("last_location", sample);
            if ("in_progress".equals(rd.optString("status"))) computeEta(s, rd, lat, lon, ApiStub.time(capturedAt, "captured_at"));
            for (JSONObject g : s.list("gps_refresh_requests")) {
                if (g.optString("employee_id").equals(rd.optString("employee_id")) && g.isNull("fulfilled_at")) g.put("fulfilled_at", nowIso());
            }
            JSONObject home = obj("status", "inactive");
            if ("completed".equals(rd.optString("status")) && rd.optBoolean("home_tracking_available")) {
                JSONObject emp = s.coll("employees").optJSONObject(rd.optString("employee_id"));
                double dist = emp == null ? Double.NaN : meters(lat, lon, emp.optDouble("home_latitude"), emp.optDouble("home_longitude"));
                if (!"home".equals(rd.optString("home_eta_status"))) {
                    if (dist <= 150) {
                        rd.put("home_eta_status", "home").put("arrived_home_at", capturedAt);
                        s.change("route_day", "update", obj("route_day_id", rd.getString("id"), "project_id", "", "appointment_id", ""),
                                ApiStub.arr(rd.optString("employee_id")));
                    } else rd.put("home_eta_status", "returning");
                }
                home = obj("status", rd.optString("home_eta_status"), "distance_m", Double.isNaN(dist) ? null : Math.round(dist));
            }
            return obj("id", sample.getString("id"), "received_at", sample.getString("received_at"), "home_tracking", home);
        });

        // 3.6 hand the next queued SMS to this phone
        s.on("POST", "/api/v1/mobile/sms-jobs/claim", r -> {
            JSONObject d = ownDevice(s, r, r.str("device_id"));
            String emp = r.user.optString("employee_id", "");
            JSONObject pick = null;
            for (JSONObject j : s.list("sms_jobs")) {
                if ("claimed".equals(j.optString("status")) && d.getString("id").equals(j.optString("claimed_by"))) { pick = j; break; }
            }
            if (pick == null) for (JSONObject j : s.list("sms_jobs")) {
                if ("queued".equals(j.optString("status")) && (j.isNull("employee_id") || emp.equals(j.optString("employee_id")))) { pick = j; break; }
            }
            if (pick == null) return obj("job", null);
            pick.put("status", "claimed").put("claimed_by", d.getString("id")).put("claimed_at", nowIso());
            return obj("job", obj("id", pick.getString("id"), "phone", pick.getString("phone"), "message_text", pick.getString("message_text"),
                    "appointment_id", pick.opt("appointment_id")));
        });

        // 3.7 outcome of a claimed SMS
        s.on("POST", "/api/v1/mobile/sms-jobs/{id}/result", r -> {
            JSONObject j = s.get("sms_jobs", r.p.get("id"), "SMS-opdracht niet gevonden");
            String status = r.str("status");
            if (!Set.of("sent", "failed").contains(status)) throw err(422, "status moet sent of failed zijn");
            JSONObject claimer = s.coll("devices").optJSONObject(j.optString("claimed_by"));
            if (claimer == null || !claimer.optString("user_id").equals(r.userId())) throw err(403, "Deze SMS-opdracht is niet door dit toestel geclaimd");
            if (!"claimed".equals(j.optString("status"))) {
                if (status.equals(j.optString("status"))) return obj("id", j.getString("id"), "status", status, "completed_at", j.opt("completed_at"));
                throw err(409, "SMS-opdracht is al afgehandeld als " + j.optString("status"));
            }
            j.put("status", status).put("error_code", r.body.opt("error_code") == null ? JSONObject.NULL : r.body.opt("error_code")).put("completed_at", nowIso());
            return obj("id", j.getString("id"), "status", status, "completed_at", j.getString("completed_at"));
        });

        // 3.8 multipart upload of one file; answers the server's SHA-256 of the bytes
        s.on("POST", "/api/v1/projects/{projectId}/media", r -> {
            JSONObject p = s.get("projects", r.p.get("projectId"), "Project niet gevonden");
            requireProjectAccess(s, r, p.getString("id"));
            String kind = r.q.getOrDefault("media_kind", "");
            if (!MEDIA_KINDS.contains(kind)) throw err(422, "media_kind moet before, during, after, signature of document zijn");
            Part part = multipartFile(r);
            if (part.data.length == 0) throw err(422, "Leeg bestand");
            JSONObject m = obj("id", s.newId("med"), "project_id", p.getString("id"), "media_kind", kind, "content_type", part.type,
                    "file_name", part.filename, "sha256", ApiStub.sha256(part.data), "size_bytes", part.data.length,
                    "uploaded_by", r.userId(), "created_at", nowIso(), "acknowledged_at", null, "acknowledged_by_device", null);
            s.putIn("media", m);
            s.blobs.put(m.getString("id"), part.data);
            return ApiStub.copy(m);
        });

        // 3.9 the phone may delete its copy once the server's hash matches its own
        s.on("POST", "/api/v1/mobile/media/{id}/ack", r -> {
            JSONObject m = s.get("media", r.p.get("id"), "Media niet gevonden");
            JSONObject d = ownDevice(s, r, r.str("device_id"));
            String hash = r.str("sha256").toLowerCase();
            if (!hash.equals(m.optString("sha256"))) {
                return obj("media_id", m.getString("id"), "safe_to_delete_local", false, "detail", "Controlegetal komt niet overeen met de opgeslagen media");
            }
            if (m.isNull("acknowledged_at") || !m.has("acknowledged_at")) m.put("acknowledged_at", nowIso()).put("acknowledged_by_device", d.getString("id"));
            return obj("media_id", m.getString("id"), "safe_to_delete_local", true, "acknowledged_at", m.getString("acknowledged_at"), "sha256", hash);
        });

        // 3.10 media bytes
        s.on("GET", "/api/v1/media/{id}", r -> {
            JSONObject m = s.get("media", r.p.get("id"), "Media niet gevonden");
            requireProjectAccess(s, r, m.optString("project_id"));
            byte[] bytes = s.blobs.get(m.getString("id"));
            if (bytes == null) throw err(404, "Mediabestand ontbreekt");
            return new ApiStub.Res(200, m.optString("content_type", "application/octet-stream"), bytes);
        });

        // 3.11-3.13 route day
        s.on("POST", "/api/v1/route-days/{id}/start", r -> {
            JSONObject rd = ownRoute(s, r);
            switch (rd.optString("status")) {
                case "completed": throw err(409, "Route is al afgerond");
                case "in_progress": return obj("route", routeJson(s, rd));
                default:
                    rd.put("status", "in_progress");
                    if (rd.isNull("started_at") || !rd.has("started_at")) rd.put("started_at", nowIso());
            }
            routeChanged(s, rd);
            return obj("route", routeJson(s, rd));
        });
        s.on("POST", "/api/v1/route-days/{id}/stop", r -> {
            JSONObject rd = ownRoute(s, r);
            switch (rd.optString("status")) {
                case "in_progress": rd.put("status", "stopped").put("stopped_at", nowIso()); routeChanged(s, rd); break;
                case "stopped": break;
                case "completed": throw err(409, "Route is al afgerond");
                default: throw err(409, "Route is nog niet gestart");
            }
            return obj("route", routeJson(s, rd));
        });
        s.on("POST", "/api/v1/route-days/{id}/complete", r -> {
            JSONObject rd = ownRoute(s, r);
            if ("completed".equals(rd.optString("status"))) throw err(409, "Route is al afgerond");
            JSONObject emp = s.coll("employees").optJSONObject(rd.optString("employee_id"));
            boolean home = emp != null && !Double.isNaN(emp.optDouble("home_latitude")) && !Double.isNaN(emp.optDouble("home_longitude"));
            rd.put("status", "completed").put("completed_at", nowIso()).put("home_tracking_available", home)
              .put("home_eta_status", home ? "returning" : "not_tracked").put("completion_idempotency_key", r.header("Idempotency-Key") == null ? JSONObject.NULL : r.header("Idempotency-Key"));
            routeChanged(s, rd);
            return obj("route", routeJson(s, rd), "completed_at", rd.getString("completed_at"));
        });
    }

    // ------------------------------------------------------------------ helpers

    /** Appointments of a route day, by stop_order. */
    static List<JSONObject> stopsOf(ApiStub s, String routeDayId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : s.list("appointments")) if (routeDayId.equals(a.optString("route_day_id"))) out.add(a);
        out.sort(Comparator.comparingInt(a -> a.optInt("stop_order")));
        return out;
    }

    static JSONObject routeJson(ApiStub s, JSONObject rd) throws Exception {
        JSONObject v = s.coll("vehicles").optJSONObject(rd.optString("vehicle_id"));
        JSONObject e = s.coll("employees").optJSONObject(rd.optString("employee_id"));
        return obj("id", rd.getString("id"), "status", rd.optString("status"), "service_date", rd.optString("service_date"),
                "employee_id", rd.opt("employee_id"), "employee_name", e == null ? null : e.optString("display_name"),
                "vehicle_id", rd.opt("vehicle_id"), "vehicle_code", v == null ? null : v.optString("code"),
                "home_tracking_available", rd.optBoolean("home_tracking_available"), "home_eta_status", rd.optString("home_eta_status"),
                "started_at", rd.opt("started_at"), "completed_at", rd.opt("completed_at"));
    }

    static JSONObject stop(ApiStub s, JSONObject a) throws Exception {
        JSONObject p = s.coll("projects").optJSONObject(a.optString("project_id"));
        if (p == null) p = new JSONObject();
        JSONArray materials = new JSONArray();
        for (JSONObject m : ApiStub.objects(p.optJSONArray("materials"))) materials.put(obj("name", m.opt("name"), "quantity", m.opt("quantity"), "status", m.opt("status")));
        String address = p.optString("address_line") + ", " + p.optString("postal_code") + " " + p.optString("city");
        return obj("appointment_id", a.getString("id"), "project_id", a.optString("project_id"), "appointment_status", a.optString("status"),
                "appointment_version", a.optInt("version", 1), "stop_order", a.optInt("stop_order"),
                "starts_at", a.opt("starts_at"), "ends_at", a.opt("ends_at"),
                "project_number", p.opt("project_number"), "title", p.opt("title"), "customer_name", p.opt("customer_name"),
                "customer_phone", p.opt("customer_phone"), "address_line", p.opt("address_line"), "postal_code", p.opt("postal_code"),
                "city", p.opt("city"), "address", address,
                "eta_expected_arrival", a.opt("eta_expected_arrival"), "eta_delay_minutes", a.optInt("eta_delay_minutes"),
                "eta_status", a.optString("eta_status", "calculating"), "work_type", p.opt("work_type"), "description", p.opt("description"),
                "materials", materials, "notes", p.opt("notes"), "customer_confirmed", a.optBoolean("customer_confirmed"));
    }

    static String statusFor(String eventType) {
        switch (eventType) {
            case "travel_started": case "en_route": return "en_route";
            case "arrived": return "arrived";
            case "job_started": case "job_resumed": return "started";
            case "job_paused": return "paused";
            case "job_completed": return "completed";
            case "job_skipped": case "job_cancelled": return "cancelled";
            default: return null;
        }
    }

    /** A registered phone (404 otherwise); the phone keeps its device across sign-outs, so it passes to whoever is signed in on it. */
    static JSONObject ownDevice(ApiStub s, ApiStub.Req r, String deviceId) throws Exception {
        JSONObject d = s.coll("devices").optJSONObject(deviceId);
        if (d == null) throw err(404, "Toestel niet gevonden");
        if (!d.optBoolean("active", true)) throw err(403, "Toestel is uitgeschakeld");
        if (!d.optString("user_id").equals(r.userId())) handOver(d, r);
        return d;
    }

    /** The device now belongs to the signed-in account and its employee. */
    static void handOver(JSONObject d, ApiStub.Req r) throws Exception {
        d.put("user_id", r.userId()).put("employee_id", r.user.isNull("employee_id") ? JSONObject.NULL : r.user.get("employee_id")).put("last_seen_at", nowIso());
    }

    private static JSONObject ownRoute(ApiStub s, ApiStub.Req r) throws Exception {
        JSONObject rd = s.get("route_days", r.p.get("id"), "Routedag niet gevonden");
        if (!rd.optString("employee_id").equals(r.user.optString("employee_id")) && !s.can(r, "planning.manage")) {
            throw err(403, "Deze routedag is niet van jou");
        }
        return rd;
    }

    private static void routeChanged(ApiStub s, JSONObject rd) throws Exception {
        s.change("route_day", "update", obj("route_day_id", rd.getString("id"), "project_id", "", "appointment_id", ""),
                ApiStub.arr(rd.optString("employee_id")));
    }

    /** Office roles see every project; a technician only the projects he has access to. */
    static void requireProjectAccess(ApiStub s, ApiStub.Req r, String projectId) throws Exception {
        if (s.can(r, "projects.read") || s.can(r, "planning.read")) return;
        String emp = r.user.optString("employee_id", "");
        for (JSONObject pa : s.list("project_access")) {
            if (pa.optString("project_id").equals(projectId) && pa.optString("employee_id").equals(emp)) return;
        }
        throw err(403, "Geen toegang tot dit project");
    }

    static double number(JSONObject body, String key, double min, double max) {
        Object v = body.opt(key);
        double d = v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
        if (Double.isNaN(d) || d < min || d > max) throw err(422, "Veld '" + key + "' ontbreekt of ligt buiten bereik");
        return d;
    }

    static long parseLong(String v, long fallback) {
        try { return v == null ? fallback : Long.parseLong(v.trim()); } catch (NumberFormatException e) { throw err(422, "Ongeldig getal: " + v); }
    }

    /** The stand-in's road speed: straight-line distance driven at 50 km/h. */
    static final double ROAD_METERS_PER_SECOND = 50 / 3.6;

    /**
     * Each open stop's expected arrival from the last position: the drive to the first open stop, then
     * each earlier stop's planned duration plus the drive on; the delay is the minutes after the stop's
     * window opens. The first open stop is "reliable", the later ones "propagated"; from a stop without
     * coordinates on, "calculating". When the route starts tracking, the first open stop's customer gets
     * an ETA SMS job, queued for this phone to send.
     */
    static void computeEta(ApiStub s, JSONObject rd, double lat, double lon, OffsetDateTime at) throws Exception {
        OffsetDateTime time = at;
        boolean first = true, known = true;
        List<JSONObject> stops = stopsOf(s, rd.getString("id"));
        for (JSONObject a : stops) {
            if (Set.of("completed", "cancelled").contains(a.optString("status"))) continue;
            JSONObject p = s.coll("projects").optJSONObject(a.optString("project_id"));
            known = known && p != null && !p.isNull("latitude") && !p.isNull("longitude");
            if (!known) { a.put("eta_expected_arrival", JSONObject.NULL).put("eta_delay_minutes", 0).put("eta_status", "calculating"); continue; }
            time = time.plusSeconds(Math.round(meters(lat, lon, p.getDouble("latitude"), p.getDouble("longitude")) / ROAD_METERS_PER_SECOND));
            OffsetDateTime starts = OffsetDateTime.parse(a.getString("starts_at"));
            a.put("eta_expected_arrival", ApiStub.iso(time)).put("eta_delay_minutes", Math.max(0, Duration.between(starts, time).toMinutes()))
             .put("eta_status", first ? "reliable" : "propagated");
            if (first && !hasSmsJob(s, stops) && !p.isNull("customer_phone")) {
                JSONObject emp = s.coll("employees").optJSONObject(rd.optString("employee_id"));
                String name = emp == null ? "" : emp.optString("display_name").split(" ")[0] + " ";
                s.putIn("sms_jobs", obj("id", s.newId("sms"), "employee_id", rd.opt("employee_id"), "appointment_id", a.getString("id"),
                        "phone", p.getString("customer_phone"), "message_text", "Goedendag, uw monteur " + name + "van Melvinor is onderweg en verwacht rond "
                        + time.atZoneSameInstant(ApiStub.ZONE).format(DateTimeFormatter.ofPattern("HH:mm")) + " bij u te zijn.",
                        "status", "queued", "claimed_by", null, "error_code", null, "created_at", nowIso()));
            }
            time = time.plus(Duration.between(starts, OffsetDateTime.parse(a.getString("ends_at"))));
            lat = p.getDouble("latitude");
            lon = p.getDouble("longitude");
            first = false;
        }
    }

    static boolean hasSmsJob(ApiStub s, List<JSONObject> stops) throws Exception {
        for (JSONObject j : s.list("sms_jobs")) for (JSONObject a : stops) if (a.getString("id").equals(j.optString("appointment_id"))) return true;
        return false;
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    // ------------------------------------------------------------------ multipart

    static final class Part { String filename = "upload", type = "application/octet-stream"; byte[] data = new byte[0]; }

    /** The part named "file" of a multipart/form-data body. */
    static Part multipartFile(ApiStub.Req r) {
        String ct = String.valueOf(r.header("Content-Type"));
        int bi = ct.toLowerCase().indexOf("boundary=");
        if (!ct.toLowerCase().startsWith("multipart/form-data") || bi < 0) throw err(415, "Verwacht multipart/form-data met een boundary");
        String boundary = ct.substring(bi + 9).trim();
        int semi = boundary.indexOf(';');
        if (semi >= 0) boundary = boundary.substring(0, semi);
        boundary = boundary.replace("\"", "");
        byte[] body = r.raw, delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length;
            if (headStart + 2 <= body.length && body[headStart] == '-' && body[headStart + 1] == '-') break;
            int headEnd = indexOf(body, sep, headStart);
            if (headEnd < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int dataStart = headEnd + sep.length;
            int dataEnd = indexOf(body, next, dataStart);
            if (dataEnd < 0) throw err(400, "Multipart-body is niet afgesloten");
            if (head.matches("(?is).*content-disposition:[^\\r\\n]*\\bname=\"file\".*")) {
                Part part = new Part();
                java.util.regex.Matcher fm = java.util.regex.Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
                if (fm.find()) part.filename = fm.group(1);
                java.util.regex.Matcher tm = java.util.regex.Pattern.compile("(?im)^content-type:\\s*([^\\r\\n;]+)").matcher(head);
                if (tm.find()) part.type = tm.group(1).trim();
                part.data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
                return part;
            }
            pos = dataEnd + 2;
        }
        throw err(422, "Deel 'file' ontbreekt in de upload");
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
