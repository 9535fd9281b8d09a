/*
 * Stand-in for the Melvinor HTTP API: planning (API.md section 4) - policies, booking settings and
 * availability, incidents with recovery options, fleet view, GPS refresh, callback tasks, reanalysis
 * notices, resource history, booking invitations - and appointments & agenda (section 5).
 */
package nl.melvinor.stub;

import static nl.melvinor.stub.ApiStub.err;
import static nl.melvinor.stub.ApiStub.nowIso;
import static nl.melvinor.stub.ApiStub.obj;

import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlanningRoutes {
    private PlanningRoutes() { }

    static final String[] BOOL_KEYS = {"auto_preload_next", "auto_replan_future_on_user_block", "allow_same_day_urgent",
            "require_material_confirm", "require_vehicle_assignment"};
    static final String[] INT_KEYS = {"max_planned_minutes", "min_buffer_minutes", "max_overtime_minutes", "max_soft_detour_minutes",
            "late_threshold_minutes", "no_access_wait_minutes", "lunch_minutes", "gps_stale_seconds", "eta_sms_min_minutes", "eta_sms_max_minutes"};
    static final String[] TIME_KEYS = {"workday_start", "workday_end", "lunch_window_start", "lunch_window_end"};
    static final String[] NUM_KEYS = {"preserve_confirmed_route_bias", "travel_weight", "workload_balance_weight", "margin_weight"};
    static final Set<String> SEVERITIES = Set.of("low", "medium", "high", "critical");

    static void register(ApiStub s) {
        // 4.1/4.2 planning policy (23 keys, flat); the phone reads it too (auto_preload_next)
        s.on("GET", "/api/v1/planning/policy", r -> { s.requireAny(r, "planning.read", "mobile.use"); return ApiStub.copy(s.section("planning_policy")); });
        s.on("PUT", "/api/v1/planning/policy", r -> {
            s.require(r, "planning.manage");
            JSONObject next = new JSONObject();
            for (String k : BOOL_KEYS) {
                if (!(r.body.opt(k) instanceof Boolean)) throw err(422, "Veld '" + k + "' moet waar/onwaar zijn");
                next.put(k, r.body.getBoolean(k));
            }
            for (String k : INT_KEYS) next.put(k, range(r, k, 0, 1440));
            for (String k : TIME_KEYS) {
                String v = r.str(k);
                if (!v.matches("([01]\\d|2[0-3]):[0-5]\\d")) throw err(422, "Veld '" + k + "' moet HH:MM zijn");
                next.put(k, v);
            }
            for (String k : NUM_KEYS) {
                if (!(r.body.opt(k) instanceof Number)) throw err(422, "Veld '" + k + "' moet een getal zijn");
                double v = r.body.getDouble(k);
                if (v < 0 || v > 100) throw err(422, "Veld '" + k + "' ligt buiten bereik");
                next.put(k, v);
            }
            if (next.getString("workday_start").compareTo(next.getString("workday_end")) >= 0) throw err(422, "Werkdag moet eindigen na de start");
            if (next.getInt("eta_sms_min_minutes") > next.getInt("eta_sms_max_minutes")) throw err(422, "ETA-sms minimum is groter dan maximum");
            JSONObject policy = s.section("planning_policy");
            for (java.util.Iterator<String> it = next.keys(); it.hasNext(); ) { String k = it.next(); policy.put(k, next.get(k)); }
            return ApiStub.copy(policy);
        });

        // 4.3/4.4 booking policy
        s.on("GET", "/api/v1/planning/booking-policy", r -> { s.require(r, "planning.read"); return ApiStub.copy(s.section("booking_policy")); });
        s.on("PUT", "/api/v1/planning/booking-policy", r -> {
            s.require(r, "planning.manage");
            int step = range(r, "booking_slot_step_minutes", 15, 120), max = range(r, "booking_max_generated_results", 1, 30),
                days = range(r, "booking_generation_days", 1, 31);
            JSONObject bp = s.section("booking_policy");
            bp.put("booking_slot_step_minutes", step).put("booking_max_generated_results", max).put("booking_generation_days", days);
            return ApiStub.copy(bp);
        });

        // 4.5/4.6 online booking on/off with version check
        s.on("GET", "/api/v1/planning/booking-availability", r -> { s.require(r, "planning.read"); return ApiStub.copy(s.section("booking_availability")); });
        s.on("PUT", "/api/v1/planning/booking-availability", r -> {
            s.require(r, "planning.manage");
            if (!(r.body.opt("enabled") instanceof Boolean)) throw err(422, "Veld 'enabled' moet waar/onwaar zijn");
            JSONObject ba = s.section("booking_availability");
            ApiStub.checkVersion(ba, r.integer("version"));
            ba.put("online", r.body.getBoolean("enabled")).put("updated_at", nowIso()).put("updated_by", r.userId());
            return obj("online", ba.getBoolean("online"), "version", ba.getInt("version"));
        });

        // 4.7/4.8 incidents
        s.on("GET", "/api/v1/planning/incidents", r -> {
            s.requireAny(r, "planning.read", "employees.read");
            String filter = r.q.getOrDefault("status_filter", "open");
            int limit = Math.max(1, Math.min(500, AuthRoutes.parseInt(r.q.get("limit"), 100)));
            JSONArray items = new JSONArray();
            List<JSONObject> all = s.list("incidents");
            Collections.reverse(all);
            for (JSONObject i : all) {
                String st = i.optString("status");
                boolean take = filter.equals("all") || filter.equals(st) || (filter.equals("open") && st.equals("acknowledged"));
                if (take && items.length() < limit) items.put(incidentJson(s, i));
            }
            return obj("items", items, "status_filter", filter, "total", items.length());
        });
        // a technician reports from his route (problem-report dialog): the incident is his and his route day's today
        s.on("POST", "/api/v1/planning/incidents", r -> {
            s.requireAny(r, "planning.manage", "mobile.use");
            String type = r.str("incident_type"), sev = r.body.optString("severity", "medium");
            if (!MobileRoutes.INCIDENT_TYPES.contains(type)) throw err(422, "Onbekend incidenttype: " + type);
            if (!SEVERITIES.contains(sev)) throw err(422, "Onbekende ernst: " + sev);
            String emp = r.optStr("employee_id") != null ? r.optStr("employee_id") : r.user.optString("employee_id", null);
            JSONObject rd = null;
            for (JSONObject d : s.list("route_days")) {
                if (emp != null && emp.equals(d.optString("employee_id")) && ApiStub.today().toString().equals(d.optString("service_date"))) rd = d;
            }
            JSONObject i = s.putIn("incidents", obj("id", s.newId("inc"), "incident_type", type, "severity", sev, "status", "open",
                    "project_id", r.optStr("project_id"), "employee_id", emp,
                    "vehicle_id", r.optStr("vehicle_id") != null ? r.optStr("vehicle_id") : rd == null ? null : rd.opt("vehicle_id"),
                    "route_day_id", rd == null ? null : rd.getString("id"), "service_date", ApiStub.today().toString(), "affected_count", 0, "notes", r.optStr("notes"),
                    "created_at", nowIso(), "created_by", r.userId(), "resolution_note", null));
            return incidentJson(s, i);
        });

        // 4.9 recovery options for an incident (a new run each time; only the latest run can be applied)
        s.on("POST", "/api/v1/planning/incidents/{id}/options", r -> {
            s.require(r, "planning.read");
            JSONObject i = s.get("incidents", r.p.get("id"), "Incident niet gevonden");
            if ("resolved".equals(i.optString("status"))) throw err(409, "Incident is al opgelost");
            JSONArray options = new JSONArray();
            LocalDate day = i.isNull("service_date") ? ApiStub.today() : LocalDate.parse(i.optString("service_date"));
            if (!i.isNull("employee_id") && i.has("employee_id")) {
                JSONArray cands = new JSONArray();
                for (JSONObject e : s.list("employees")) {
                    if (e.getString("id").equals(i.optString("employee_id")) || !e.optBoolean("active") || e.optBoolean("work_suspended")) continue;
                    if (ProjectRoutes.absent(s, e.getString("id"), day)) continue;
                    cands.put(obj("employee_id", e.getString("id"), "display_name", e.optString("display_name")));
                }
                options.put(obj("title", "Werk overdragen aan een collega", "rationale", cands.length() + " collega('s) beschikbaar op " + day,
                        "requires_human_approval", true, "apply_supported", cands.length() > 0, "hard_constraints_ok", cands.length() > 0,
                        "action", "reassign_employee", "payload", obj("candidate_employees", cands)));
            }
            if (!i.isNull("vehicle_id") && i.has("vehicle_id")) {
                JSONArray vs = new JSONArray();
                for (JSONObject v : s.list("vehicles")) {
                    if (v.getString("id").equals(i.optString("vehicle_id")) || !v.optBoolean("active") || !"available".equals(v.optString("operational_status"))) continue;
                    vs.put(obj("vehicle_id", v.getString("id"), "code", v.optString("code"), "name", v.optString("name")));
                }
                options.put(obj("title", "Ander voertuig inzetten", "rationale", vs.length() + " voertuig(en) inzetbaar",
                        "requires_human_approval", true, "apply_supported", vs.length() > 0, "hard_constraints_ok", vs.length() > 0,
                        "action", "swap_vehicle", "payload", obj("vehicles", vs)));
            }
            options.put(obj("title", "Klant bellen en afspraak verzetten", "rationale", "Handmatig afhandelen door de planner",
                    "requires_human_approval", true, "apply_supported", false, "hard_constraints_ok", true, "action", "manual_reschedule",
                    "payload", new JSONObject()));
            JSONObject run = s.putIn("option_runs", obj("id", s.newId("run"), "incident_id", i.getString("id"), "options", options, "created_at", nowIso()));
            i.put("latest_run_id", run.getString("id"));
            return obj("incident_id", i.getString("id"), "run_id", run.getString("id"), "options", options, "generated_at", run.getString("created_at"));
        });

        // 4.10 apply a chosen option (idempotent on request_id; 409 when stale)
        s.on("POST", "/api/v1/planning/incidents/{id}/apply-option", r -> {
            s.require(r, "planning.manage");
            String requestId = r.str("request_id");
            return s.once("apply-option", requestId, () -> applyOption(s, r, requestId));
        });

        // 4.11/4.12 acknowledge / resolve
        s.on("POST", "/api/v1/planning/incidents/{id}/acknowledge", r -> {
            s.require(r, "planning.manage");
            JSONObject i = s.get("incidents", r.p.get("id"), "Incident niet gevonden");
            if ("resolved".equals(i.optString("status"))) throw err(409, "Incident is al opgelost");
            if ("open".equals(i.optString("status"))) i.put("status", "acknowledged").put("acknowledged_at", nowIso()).put("acknowledged_by", r.userId());
            return incidentJson(s, i);
        });
        s.on("POST", "/api/v1/planning/incidents/{id}/resolve", r -> {
            s.require(r, "planning.manage");
            JSONObject i = s.get("incidents", r.p.get("id"), "Incident niet gevonden");
            String note = r.str("resolution_note");
            if (note.length() > 1000) throw err(422, "Toelichting is te lang (max. 1000 tekens)");
            if ("resolved".equals(i.optString("status"))) throw err(409, "Incident is al opgelost");
            i.put("status", "resolved").put("resolution_note", note).put("resolved_at", nowIso()).put("resolved_by", r.userId());
            return incidentJson(s, i);
        });

        // 4.13 fleet map
        s.on("GET", "/api/v1/planning/fleet", r -> {
            s.requireAny(r, "planning.read", "fleet.read");
            JSONArray people = new JSONArray(), vehicles = new JSONArray();
            for (JSONObject e : s.list("employees")) if (e.optBoolean("active")) people.put(person(s, e));
            for (JSONObject v : s.list("vehicles")) {
                JSONObject loc = null;
                String conn = "no_device", gps = "unknown_accuracy";
                int users = 0;
                JSONObject driver = null;
                for (JSONObject e : s.list("employees")) if (v.getString("id").equals(e.optString("vehicle_id"))) { users++; driver = e; }
                for (JSONObject rd : todaysRoutes(s)) if (v.getString("id").equals(rd.optString("vehicle_id")) && rd.optJSONObject("last_location") != null) {
                    JSONObject e = s.coll("employees").optJSONObject(rd.optString("employee_id"));
                    if (e != null) { loc = person(s, e); conn = loc.optString("device_connectivity"); gps = loc.optString("gps_quality"); }
                }
                if (loc == null && !v.isNull("latitude") && v.has("latitude")) {
                    loc = ApiStub.withoutNulls(obj("display_name", driver == null ? null : driver.optString("display_name"), "employee_id", driver == null ? null : driver.getString("id"),
                            "actual_latitude", v.optDouble("latitude"), "actual_longitude", v.optDouble("longitude"), "gps_captured_at", v.opt("gps_captured_at"),
                            "gps_received_at", v.opt("gps_captured_at"), "accuracy_m", v.opt("gps_accuracy_m"), "gps_quality", "historical", "device_connectivity", "offline"));
                    conn = "offline"; gps = "historical";
                }
                vehicles.put(obj("id", v.getString("id"), "code", v.optString("code"), "name", v.optString("name"), "registration", v.opt("registration"),
                        "operational_status", v.optString("operational_status"), "connection_status", conn, "gps_quality", gps,
                        "assignment_conflict", users > 1, "location", loc));
            }
            return obj("generated_at", nowIso(), "people", people, "vehicles", vehicles);
        });

        // 4.14 ask a phone for a fresh fix
        s.on("POST", "/api/v1/planner/gps-refresh/{employeeId}", r -> {
            s.require(r, "planning.manage");
            JSONObject e = s.get("employees", r.p.get("employeeId"), "Medewerker niet gevonden");
            boolean active = false;
            for (JSONObject rd : todaysRoutes(s)) if (e.getString("id").equals(rd.optString("employee_id")) && "in_progress".equals(rd.optString("status"))) active = true;
            if (!active) throw err(409, "Medewerker heeft geen actieve route");
            JSONObject g = s.putIn("gps_refresh_requests", obj("id", s.newId("gps"), "employee_id", e.getString("id"), "requested_by", r.userId(),
                    "requested_at", nowIso(), "fulfilled_at", null));
            return ApiStub.copy(g);
        });

        // 4.15/4.16 callback tasks (+ create)
        s.on("GET", "/api/v1/planning/callback-tasks", r -> {
            s.require(r, "planning.read");
            int limit = Math.max(1, Math.min(200, AuthRoutes.parseInt(r.q.get("limit"), 50)));
            JSONArray items = new JSONArray();
            OffsetDateTime now = OffsetDateTime.now(ApiStub.ZONE);
            for (JSONObject t : s.list("callback_tasks")) {
                if (!"open".equals(t.optString("status")) || items.length() >= limit) continue;
                JSONObject p = s.coll("projects").optJSONObject(t.optString("project_id"));
                if (p == null) p = new JSONObject();
                items.put(obj("id", t.getString("id"), "project_id", t.optString("project_id"), "project_number", p.opt("project_number"),
                        "customer_name", p.opt("customer_name"), "customer_phone", p.opt("customer_phone"), "reason_code", t.optString("reason_code"),
                        "due", !OffsetDateTime.parse(t.getString("callback_at")).isAfter(now), "callback_at", t.optString("callback_at"),
                        "starts_at", t.opt("starts_at"), "ends_at", t.opt("ends_at"), "city", p.opt("city"), "note", t.opt("note"), "status", t.optString("status")));
            }
            return obj("items", items);
        });
        s.on("POST", "/api/v1/planning/callback-tasks", r -> {
            s.require(r, "planning.manage");
            JSONObject p = s.get("projects", r.str("project_id"), "Project niet gevonden");
            OffsetDateTime[] t = ProjectRoutes.slot(s, r);
            OffsetDateTime cb = ApiStub.time(r.str("callback_at"), "callback_at");
            if (cb.isBefore(OffsetDateTime.now(ApiStub.ZONE).minusMinutes(1))) throw err(422, "Terugbelmoment ligt in het verleden");
            JSONObject task = s.putIn("callback_tasks", obj("id", s.newId("cb"), "project_id", p.getString("id"), "reason_code", r.str("reason_code"),
                    "note", r.optStr("note"), "callback_at", ApiStub.iso(cb), "starts_at", ApiStub.iso(t[0]), "ends_at", ApiStub.iso(t[1]),
                    "employee_ids", r.body.optJSONArray("employee_ids") == null ? new JSONArray() : r.body.optJSONArray("employee_ids"),
                    "status", "open", "created_by", r.userId(), "created_at", nowIso()));
            return ApiStub.copy(task);
        });
        s.on("POST", "/api/v1/planning/callback-tasks/{id}/complete", r -> {
            s.require(r, "planning.manage");
            JSONObject t = s.get("callback_tasks", r.p.get("id"), "Terugbeltaak niet gevonden");
            if ("open".equals(t.optString("status"))) t.put("status", "completed").put("completed_at", nowIso()).put("completed_by", r.userId());
            return obj("id", t.getString("id"), "status", t.optString("status"), "completed_at", t.opt("completed_at"));
        });

        // 4.17/4.18 reanalysis notices
        s.on("GET", "/api/v1/planning/reanalysis", r -> {
            s.require(r, "planning.read");
            String status = r.q.getOrDefault("status", "open");
            int limit = Math.max(1, Math.min(500, AuthRoutes.parseInt(r.q.get("limit"), 100)));
            JSONArray items = new JSONArray();
            for (JSONObject n : s.list("reanalysis")) {
                if (!(status.equals("all") || status.equals(n.optString("status"))) || items.length() >= limit) continue;
                JSONArray apps = new JSONArray();
                for (String id : ApiStub.strings(n.optJSONArray("appointment_ids"))) {
                    JSONObject a = s.coll("appointments").optJSONObject(id);
                    if (a == null) continue;
                    JSONObject p = s.coll("projects").optJSONObject(a.optString("project_id"));
                    apps.put(obj("appointment_id", id, "project_number", p == null ? null : p.opt("project_number"), "starts_at", a.opt("starts_at"),
                            "city", p == null ? null : p.opt("city")));
                }
                items.put(obj("id", n.getString("id"), "trigger_type", n.optString("trigger_type"), "reason", n.optJSONObject("reason"),
                        "appointments", apps, "status", n.optString("status"), "created_at", n.opt("created_at")));
            }
            return obj("items", items);
        });
        s.on("POST", "/api/v1/planning/reanalysis/{id}/review", r -> {
            s.require(r, "planning.manage");
            JSONObject n = s.get("reanalysis", r.p.get("id"), "Melding niet gevonden");
            if ("open".equals(n.optString("status"))) n.put("status", "reviewed").put("reviewed_at", nowIso()).put("reviewed_by", r.userId());
            return obj("id", n.getString("id"), "status", n.optString("status"), "reviewed_at", n.opt("reviewed_at"));
        });

        // 4.19 resource history, computed from stored events, samples and appointments
        s.on("GET", "/api/v1/planning/resource-history", r -> {
            s.require(r, "planning.read");
            JSONArray items = new JSONArray();
            int samplesTotal = s.coll("location_samples").length();
            for (JSONObject e : s.list("employees")) {
                List<Long> durations = new ArrayList<>();
                for (JSONObject a : s.list("appointments")) if (ApiStub.strings(a.optJSONArray("employee_ids")).contains(e.getString("id"))) {
                    durations.add(Duration.between(OffsetDateTime.parse(a.getString("starts_at")), OffsetDateTime.parse(a.getString("ends_at"))).toMinutes());
                }
                int samples = 0;
                for (JSONObject l : s.list("location_samples")) if (e.getString("id").equals(l.optString("employee_id"))) samples++;
                Collections.sort(durations);
                long p75 = durations.isEmpty() ? 0 : durations.get(Math.min(durations.size() - 1, (int) Math.ceil(durations.size() * 0.75) - 1));
                items.put(obj("name", e.optString("display_name"), "employee_id", e.getString("id"), "samples", samples, "p75_minutes", p75));
            }
            return obj("planning_events", s.coll("work_events").length(), "gps_samples", samplesTotal,
                    "explanation", "P75 van geplande duur per medewerker; GPS-metingen uit de app.", "items", items);
        });

        // 4.20-4.22 booking invitations
        s.on("GET", "/api/v1/planning/projects/{id}/booking-invitations", r -> {
            s.require(r, "planning.manage");
            JSONObject p = s.get("projects", r.p.get("id"), "Project niet gevonden");
            JSONArray items = new JSONArray();
            for (JSONObject b : s.list("booking_invitations")) if (p.getString("id").equals(b.optString("project_id"))) items.put(ApiStub.copy(b));
            JSONArray services = new JSONArray();
            for (JSONObject sv : s.list("booking_services")) services.put(obj("code", sv.optString("code"), "label", sv.optString("label"), "duration_minutes", sv.optInt("duration_minutes")));
            return obj("items", items, "services", services);
        });
        s.on("POST", "/api/v1/planning/projects/{id}/booking-invitations", r -> {
            s.require(r, "planning.manage");
            JSONObject p = s.get("projects", r.p.get("id"), "Project niet gevonden");
            String service = r.str("service_code");
            if (s.coll("booking_services").optJSONObject(service) == null) throw err(422, "Onbekende dienst: " + service);
            String house = r.str("house_number");
            if (!house.matches("\\d{1,5}")) throw err(422, "Huisnummer is ongeldig");
            if (!p.optString("address_line").matches(".*\\b" + house + "\\b.*")) throw err(422, "Huisnummer komt niet overeen met het projectadres");
            int duration = range(r, "duration_minutes", 15, 960), amount = range(r, "agreed_amount_cents", 0, 100_000_000);
            String scope = r.str("scope_description");
            if (scope.length() < 10) throw err(422, "Omschrijving moet minstens 10 tekens hebben");
            LocalDate from = ApiStub.date(r.str("earliest_date"), "earliest_date"), to = ApiStub.date(r.str("latest_date"), "latest_date");
            if (to.isBefore(from) || from.isBefore(ApiStub.today())) throw err(422, "Periode ongeldig");
            for (JSONObject b : s.list("booking_invitations")) {
                if (p.getString("id").equals(b.optString("project_id")) && "open".equals(b.optString("status"))) throw err(409, "Er is al een actieve boekingsuitnodiging voor dit project");
            }
            for (JSONObject a : ProjectRoutes.appointmentsOf(s, p.getString("id"))) {
                if (!Set.of("cancelled", "completed").contains(a.optString("status"))) throw err(409, "Project heeft al een afspraak");
            }
            String id = s.newId("bi");
            String addition = r.body.optString("house_number_addition", "").trim();
            JSONObject b = s.putIn("booking_invitations", obj("id", id, "project_id", p.getString("id"), "service_code", service, "house_number", house,
                    "house_number_addition", addition, "duration_minutes", duration, "agreed_amount_cents", amount, "scope_description", scope,
                    "price_agreed", r.body.optBoolean("price_agreed"), "earliest_date", from.toString(), "latest_date", to.toString(),
                    "url", "http://127.0.0.1:" + s.port() + "/boeken/" + s.randomHex(12), "customer_email", p.opt("customer_email"),
                    "verified_address", p.optString("address_line") + (addition.isEmpty() ? "" : addition) + ", " + p.optString("postal_code") + " " + p.optString("city"),
                    "expires_at", ApiStub.iso(OffsetDateTime.now(ApiStub.ZONE).plusDays(7)), "status", "open", "revoked_at", null,
                    "created_at", nowIso(), "created_by", r.userId()));
            return ApiStub.copy(b);
        });
        s.on("POST", "/api/v1/planning/booking-invitations/{id}/revoke", r -> {
            s.require(r, "planning.manage");
            JSONObject b = s.get("booking_invitations", r.p.get("id"), "Uitnodiging niet gevonden");
            if ("open".equals(b.optString("status"))) b.put("status", "revoked").put("revoked_at", nowIso());
            return obj("id", b.getString("id"), "status", b.optString("status"), "revoked_at", b.opt("revoked_at"));
        });

        // 5.1 reschedule
        s.on("POST", "/api/v1/appointments/{id}/reschedule", r -> {
            s.require(r, "planning.manage");
            JSONObject a = s.get("appointments", r.p.get("id"), "Afspraak niet gevonden");
            int expected = r.integer("expected_version");
            OffsetDateTime[] t = ProjectRoutes.slot(s, r);
            r.str("reason");
            List<String> ids = r.body.optJSONArray("employee_ids") == null ? ApiStub.strings(a.optJSONArray("employee_ids")) : ApiStub.strings(r.body.optJSONArray("employee_ids"));
            for (String id : ids) if (ProjectRoutes.busy(s, id, t[0], t[1], a.getString("id"))) throw err(409, "Medewerker " + id + " is dan al ingepland");
            ApiStub.checkVersion(a, expected);
            List<String> before = ApiStub.strings(a.optJSONArray("employee_ids"));
            a.put("starts_at", ApiStub.iso(t[0])).put("ends_at", ApiStub.iso(t[1])).put("employee_ids", new JSONArray(ids))
             .put("last_reason", r.str("reason")).put("calendar_sync_queued", r.body.optBoolean("queue_calendar_sync")).put("updated_at", nowIso());
            ProjectRoutes.placeOnRoute(s, a);
            for (String old : before) if (!ids.contains(old)) ProjectRoutes.revokeAccess(s, a.optString("project_id"), a.getString("id"), old);
            ProjectRoutes.grantAccess(s, a.optString("project_id"), a.getString("id"), ids);
            return ProjectRoutes.appointmentJson(s, a);
        });

        // 5.2 planner confirms
        s.on("POST", "/api/v1/appointments/{id}/confirm", r -> {
            s.require(r, "planning.manage");
            JSONObject a = s.get("appointments", r.p.get("id"), "Afspraak niet gevonden");
            if (Set.of("cancelled", "completed").contains(a.optString("status"))) throw err(409, "Afspraak kan niet meer bevestigd worden");
            ApiStub.checkVersion(a, r.integer("expected_version"));
            a.put("status", "confirmed").put("customer_confirmed", r.body.optBoolean("customer_confirmed")).put("updated_at", nowIso());
            s.change("appointment", "update", obj("appointment_id", a.getString("id"), "project_id", a.optString("project_id")), a.optJSONArray("employee_ids"));
            return ProjectRoutes.appointmentJson(s, a);
        });

        // 5.3/5.4 move at the customer's request: preview, then confirm
        s.on("POST", "/api/v1/appointments/{id}/customer-move-preview", r -> {
            s.require(r, "planning.manage");
            JSONObject a = s.get("appointments", r.p.get("id"), "Afspraak niet gevonden");
            int expected = r.integer("expected_version");
            if (expected != a.optInt("version", 1)) throw err(409, "Afspraak is intussen gewijzigd");
            OffsetDateTime[] t = ProjectRoutes.slot(s, r);
            JSONArray conflicts = new JSONArray();
            for (String id : ApiStub.strings(a.optJSONArray("employee_ids"))) if (ProjectRoutes.busy(s, id, t[0], t[1], a.getString("id"))) conflicts.put(id);
            JSONObject pv = s.putIn("move_previews", obj("id", s.newId("mp"), "appointment_id", a.getString("id"), "starts_at", ApiStub.iso(t[0]),
                    "ends_at", ApiStub.iso(t[1]), "expected_version", expected, "reason", r.str("reason"), "conflicts", conflicts,
                    "expires_at", ApiStub.iso(OffsetDateTime.now(ApiStub.ZONE).plusMinutes(30)), "used", false));
            return obj("preview_id", pv.getString("id"), "appointment_id", a.getString("id"), "starts_at", pv.get("starts_at"), "ends_at", pv.get("ends_at"),
                    "conflicts", conflicts, "safe", conflicts.length() == 0, "expires_at", pv.get("expires_at"));
        });
        s.on("POST", "/api/v1/appointments/{id}/customer-move-confirm", r -> {
            s.require(r, "planning.manage");
            JSONObject a = s.get("appointments", r.p.get("id"), "Afspraak niet gevonden");
            JSONObject pv = s.get("move_previews", r.str("preview_id"), "Voorstel niet gevonden");
            if (!r.body.optBoolean("confirm_customer_move")) throw err(422, "confirm_customer_move moet waar zijn");
            if (!a.getString("id").equals(pv.optString("appointment_id")) || pv.optBoolean("used")) throw err(409, "Voorstel is niet meer geldig");
            if (OffsetDateTime.parse(pv.getString("expires_at")).isBefore(OffsetDateTime.now(ApiStub.ZONE))) throw err(409, "Voorstel is verlopen");
            if (pv.optJSONArray("conflicts") != null && pv.optJSONArray("conflicts").length() > 0) throw err(409, "Nieuw tijdstip botst met andere afspraken");
            ApiStub.checkVersion(a, pv.getInt("expected_version"));
            pv.put("used", true);
            a.put("starts_at", pv.getString("starts_at")).put("ends_at", pv.getString("ends_at")).put("customer_confirmed", true).put("updated_at", nowIso());
            ProjectRoutes.placeOnRoute(s, a);
            s.change("appointment", "update", obj("appointment_id", a.getString("id"), "project_id", a.optString("project_id")), a.optJSONArray("employee_ids"));
            return ProjectRoutes.appointmentJson(s, a);
        });

        // 5.5 reopen / change a completed job
        s.on("POST", "/api/v1/appointments/{id}/completion-action", r -> {
            JSONObject a = s.get("appointments", r.p.get("id"), "Afspraak niet gevonden");
            if (!ApiStub.strings(a.optJSONArray("employee_ids")).contains(r.user.optString("employee_id")) && !s.can(r, "planning.manage")) {
                throw err(403, "Deze afspraak is niet aan jou toegewezen");
            }
            String action = r.str("action"), reason = r.str("reason");
            if (!Set.of("reopen", "change").contains(action)) throw err(422, "action moet reopen of change zijn");
            if (reason.length() > 1000) throw err(422, "Reden is te lang (max. 1000 tekens)");
            if (!"completed".equals(a.optString("status"))) throw err(409, "Afspraak is niet afgerond");
            Object amendment = JSONObject.NULL;
            if (action.equals("change")) {
                amendment = s.putIn("amendments", obj("id", s.newId("amd"), "appointment_id", a.getString("id"), "project_id", a.optString("project_id"),
                        "reason", reason, "status", "pending", "created_by", r.userId(), "created_at", nowIso())).getString("id");
            } else {
                a.put("status", "started").put("version", a.optInt("version", 1) + 1);
            }
            JSONObject rd = s.coll("route_days").optJSONObject(a.optString("route_day_id"));
            if (rd != null && "completed".equals(rd.optString("status"))) rd.put("status", "in_progress").put("home_tracking_available", false).put("home_eta_status", "not_started");
            s.change("appointment", "update", obj("appointment_id", a.getString("id"), "project_id", a.optString("project_id")), a.optJSONArray("employee_ids"));
            return obj("appointment_id", a.getString("id"), "action", action, "appointment_status", a.optString("status"), "amendment_id", amendment,
                    "route_day_id", a.opt("route_day_id"), "route_status", rd == null ? null : rd.optString("status"));
        });

        // 5.6 agenda status change
        s.on("POST", "/api/v1/agenda/appointment/{id}/status", r -> {
            s.require(r, "planning.manage");
            JSONObject a = s.get("appointments", r.p.get("id"), "Afspraak niet gevonden");
            String status = r.str("status");
            if (!Set.of("planned", "proposed", "confirmed", "cancelled", "held_pending_customer", "completed").contains(status)) throw err(422, "Onbekende status: " + status);
            r.str("reason");
            ApiStub.checkVersion(a, r.integer("expected_version"));
            a.put("status", status).put("last_reason", r.str("reason")).put("updated_at", nowIso());
            s.change("appointment", "update", obj("appointment_id", a.getString("id"), "project_id", a.optString("project_id")), a.optJSONArray("employee_ids"));
            return ProjectRoutes.appointmentJson(s, a);
        });

        // 5.7 edit an agenda item: kind "incident" (melding) or "task" (terugbeltaak); expected_version optional
        s.on("PUT", "/api/v1/agenda/{kind}/{id}", r -> {
            s.require(r, "planning.manage");
            String kind = r.p.get("kind");
            String coll = kind.equals("incident") ? "incidents" : kind.equals("task") ? "callback_tasks" : null;
            if (coll == null) throw err(404, "Onbekend agendatype: " + kind);
            JSONObject item = s.get(coll, r.p.get("id"), "Agenda-item niet gevonden");
            if (r.body.has("expected_version")) ApiStub.checkVersion(item, r.integer("expected_version"));
            else item.put("version", item.optInt("version", 1) + 1);
            Set<String> allowed = kind.equals("incident") ? Set.of("notes", "severity", "status") : Set.of("note", "callback_at", "reason_code", "status", "starts_at", "ends_at");
            for (java.util.Iterator<String> it = r.body.keys(); it.hasNext(); ) {
                String k = it.next();
                if (allowed.contains(k)) item.put(k, r.body.get(k));
            }
            if (kind.equals("incident") && !SEVERITIES.contains(item.optString("severity"))) throw err(422, "Onbekende ernst");
            item.put("updated_at", nowIso());
            return ApiStub.copy(item);
        });
        // Free slots (PlanningCandidateScreen): open projects by search text, with a stable planning notification number
        s.on("GET", "/candidates", r -> {
            s.require(r, "planning.manage");
            String text = r.q.getOrDefault("q", "").trim().toLowerCase();
            int limit = Math.max(1, Math.min(100, AuthRoutes.parseInt(r.q.get("limit"), 20)));
            JSONArray items = new JSONArray();
            for (JSONObject p : s.list("projects")) {
                if ("completed".equals(p.optString("status")) || items.length() >= limit) continue;
                String hay = (p.optString("project_number") + " " + p.optString("title") + " " + p.optString("customer_name") + " " + p.optString("city")).toLowerCase();
                if (!text.isEmpty() && !hay.contains(text)) continue;
                items.put(candidateRow(s, p));
            }
            return obj("items", items);
        });

        // Ranked planning_candidate v1 suggestions for a project from a start date
        s.on("POST", "/candidates/{id}/availability", r -> {
            s.require(r, "planning.manage");
            JSONObject p = null;
            for (JSONObject x : s.list("projects")) if (r.p.get("id").equals(String.valueOf(x.optInt("notification_id", -1)))) p = x;
            if (p == null) throw err(404, "Planningmelding niet gevonden");
            LocalDate start = ApiStub.date(r.str("start_date"), "start_date");
            int days = Math.max(1, Math.min(62, r.body.optInt("days", 14))), max = Math.max(1, Math.min(50, r.body.optInt("max_results", 12)));
            boolean custom = r.body.optBoolean("custom_work");
            int minutes = custom ? range(r, "custom_duration_minutes", 15, 960) : durationOf(s, p);
            if (custom) r.str("custom_description");
            return obj("project_id", p.getString("id"), "items", suggestions(s, p, start, days, max, minutes), "generated_at", nowIso());
        });

        // The customer cannot on a proposed slot ("slot") or that whole day ("day"); later suggestions leave it out
        s.on("POST", "/api/v1/projects/{id}/unavailability", r -> {
            s.require(r, "planning.manage");
            JSONObject p = s.get("projects", r.p.get("id"), "Project niet gevonden");
            OffsetDateTime[] t = ProjectRoutes.slot(s, r);
            String scope = r.str("scope"), reason = r.str("reason");
            if (!Set.of("slot", "day").contains(scope)) throw err(422, "scope moet slot of day zijn");
            if (reason.length() < 2 || reason.length() > 500) throw err(422, "Reden moet 2 tot 500 tekens hebben");
            return ApiStub.copy(s.putIn("customer_unavailability", obj("id", s.newId("cu"), "project_id", p.getString("id"), "starts_at", ApiStub.iso(t[0]),
                    "ends_at", ApiStub.iso(t[1]), "scope", scope, "reason", reason, "created_by", r.userId(), "created_at", nowIso())));
        });

        // One day of the central calendar: appointments and internal items (incidents, callback tasks);
        // planning and administration see everyone's, a technician his own
        s.on("GET", "/api/v1/agenda", r -> {
            String own = s.can(r, "planning.read") || s.can(r, "projects.read") ? null : r.user.isNull("employee_id") ? "" : r.user.optString("employee_id", "");
            if ("".equals(own)) throw err(403, "Geen toegang tot de agenda");
            LocalDate day = ApiStub.date(r.q.getOrDefault("date", ApiStub.today().toString()), "date");
            JSONArray apps = new JSONArray(), items = new JSONArray();
            List<JSONObject> all = s.list("appointments");
            all.sort((x, y) -> x.optString("starts_at").compareTo(y.optString("starts_at")));
            for (JSONObject a : all) {
                if (!onDay(a.optString("starts_at"), day) || (own != null && !ApiStub.strings(a.optJSONArray("employee_ids")).contains(own))) continue;
                JSONObject p = s.coll("projects").optJSONObject(a.optString("project_id"));
                JSONObject o = ProjectRoutes.appointmentJson(s, a);
                o.put("employee_names", String.join(", ", ApiStub.strings(o.optJSONArray("employee_names"))))
                 .put("project_number", p == null ? null : p.opt("project_number")).put("title", p == null ? null : p.opt("title")).put("city", p == null ? null : p.opt("city"));
                apps.put(o);
            }
            for (JSONObject i : s.list("incidents")) if (day.toString().equals(i.optString("service_date")) && !"resolved".equals(i.optString("status"))
                    && (own == null || own.equals(i.optString("employee_id")))) {
                items.put(obj("kind", "incident", "id", i.getString("id"), "version", i.optInt("version", 1), "title", incidentJson(s, i).optString("incident_type"),
                        "starts_at", i.opt("created_at"), "note", i.opt("notes"), "status", i.optString("status")));
            }
            for (JSONObject t : s.list("callback_tasks")) if (onDay(t.optString("callback_at"), day) && "open".equals(t.optString("status"))
                    && (own == null || ApiStub.strings(t.optJSONArray("employee_ids")).contains(own))) {
                JSONObject p = s.coll("projects").optJSONObject(t.optString("project_id"));
                items.put(obj("kind", "task", "id", t.getString("id"), "version", t.optInt("version", 1), "title", p == null ? "" : p.optString("project_number") + " terugbellen",
                        "starts_at", t.opt("callback_at"), "note", t.opt("note"), "status", t.optString("status")));
            }
            return obj("date", day.toString(), "appointments", apps, "items", items);
        });

        // Absences per employee by kind: a planner's entry stands at once, an employee's own request waits in the inbox
        s.on("GET", "/api/v1/absences", r -> {
            String emp = r.q.get("employee_id");
            boolean all = s.can(r, "employees.read") || s.can(r, "planning.read");
            if (!all && (emp == null || !emp.equals(r.user.optString("employee_id")))) throw err(403, "Alleen je eigen afwezigheid");
            JSONArray items = new JSONArray(), employees = new JSONArray();
            for (JSONObject a : s.list("absences")) {
                if (emp != null && !emp.equals(a.optString("employee_id"))) continue;
                if ("rejected".equals(a.optString("status"))) continue;
                items.put(absenceJson(s, a));
            }
            if (all) for (JSONObject e : s.list("employees")) if (e.optBoolean("active")) employees.put(obj("id", e.getString("id"), "display_name", e.optString("display_name")));
            return obj("items", items, "employees", employees);
        });
        s.on("POST", "/api/v1/absences", r -> {
            String emp = r.str("employee_id");
            boolean manage = s.can(r, "planning.manage") || s.can(r, "employees.manage");
            if (!manage && !emp.equals(r.user.optString("employee_id"))) throw err(403, "Alleen je eigen afwezigheid");
            s.get("employees", emp, "Medewerker niet gevonden");
            String kind = r.str("kind");
            if (!ABSENCE_KINDS.contains(kind)) throw err(422, "Onbekende soort afwezigheid: " + kind);
            LocalDate from = ApiStub.date(r.str("starts_on"), "starts_on"), to = ApiStub.date(r.str("ends_on"), "ends_on");
            if (to.isBefore(from)) throw err(422, "Einde ligt voor het begin");
            return absenceJson(s, s.putIn("absences", obj("id", s.newId("abs"), "employee_id", emp, "kind", kind, "starts_on", from.toString(),
                    "ends_on", to.toString(), "reason", r.optStr("reason"), "status", manage ? "approved" : "pending", "created_by", r.userId(), "created_at", nowIso())));
        });
        s.on("DELETE", "/api/v1/absences/{id}", r -> {
            JSONObject a = s.get("absences", r.p.get("id"), "Afwezigheid niet gevonden");
            boolean own = a.optString("employee_id").equals(r.user.optString("employee_id")) && "pending".equals(a.optString("status"));
            if (!own && !s.can(r, "planning.manage") && !s.can(r, "employees.manage")) throw err(403, "Geen toegang");
            s.coll("absences").remove(a.getString("id"));
            return obj("id", a.getString("id"), "deleted", true);
        });
        for (String decision : new String[]{"approve", "reject"}) s.on("POST", "/api/v1/absence/{id}/" + decision, r -> {
            s.requireAny(r, "planning.manage", "employees.manage");
            JSONObject a = s.get("absences", r.p.get("id"), "Afwezigheid niet gevonden");
            if (!"pending".equals(a.optString("status"))) throw err(409, "Over deze melding is al besloten");
            a.put("status", decision.equals("approve") ? "approved" : "rejected").put("decided_by", r.userId()).put("decided_at", nowIso());
            return absenceJson(s, a);
        });
    }

    static final Set<String> ABSENCE_KINDS = Set.of("vacation", "sick", "training", "other");

    static JSONObject absenceJson(ApiStub s, JSONObject a) throws Exception {
        JSONObject o = ApiStub.copy(a);
        JSONObject e = s.coll("employees").optJSONObject(a.optString("employee_id"));
        if (!o.has("kind")) o.put("kind", "Ziek".equals(a.optString("reason")) ? "sick" : "Vakantie".equals(a.optString("reason")) ? "vacation" : "other");
        return o.put("employee_name", e == null ? JSONObject.NULL : e.optString("display_name"));
    }

    static boolean onDay(String iso, LocalDate day) {
        try { return OffsetDateTime.parse(iso).atZoneSameInstant(ApiStub.ZONE).toLocalDate().equals(day); } catch (Exception e) { return false; }
    }

    static JSONObject candidateRow(ApiStub s, JSONObject p) throws Exception {
        if (!p.has("notification_id")) {
            int next = s.state().optInt("next_notification_id", 1001);
            s.state().put("next_notification_id", next + 1);
            p.put("notification_id", next);
        }
        boolean planned = false;
        for (JSONObject a : ProjectRoutes.appointmentsOf(s, p.getString("id"))) if (!"cancelled".equals(a.optString("status"))) planned = true;
        return obj("notification_id", p.getInt("notification_id"), "id", p.getString("id"), "project_number", p.opt("project_number"), "title", p.opt("title"),
                "customer_name", p.opt("customer_name"), "customer_phone", p.opt("customer_phone"), "customer_email", p.opt("customer_email"),
                "city", p.opt("city"), "already_planned", planned, "planner_custom_work", false, "planner_custom_duration_minutes", 0,
                "effective_duration_minutes", durationOf(s, p), "planner_custom_description", null);
    }

    static int durationOf(ApiStub s, JSONObject p) throws Exception {
        JSONObject sv = s.coll("booking_services").optJSONObject(p.optString("service"));
        return sv == null ? 120 : sv.optInt("duration_minutes", 120);
    }

    /**
     * Per day and able employee (works that weekday, not absent, has the project's work code) the first free
     * start on the slot step that fits the duration; customer-excluded slots and days are skipped. Fit falls
     * 3 per day later and 8 when the work is not among the employee's preferences; best fit first.
     */
    static JSONArray suggestions(ApiStub s, JSONObject p, LocalDate start, int days, int max, int minutes) throws Exception {
        int step = s.section("booking_policy").optInt("booking_slot_step_minutes", 30);
        List<JSONObject> out = new ArrayList<>();
        OffsetDateTime now = OffsetDateTime.now(ApiStub.ZONE);
        for (int i = 0; i < days; i++) {
            LocalDate d = start.plusDays(i);
            for (JSONObject e : s.list("employees")) {
                if (!e.optBoolean("active") || e.optBoolean("work_suspended") || ProjectRoutes.absent(s, e.getString("id"), d)) continue;
                JSONObject wp = e.optJSONObject("work_profile");
                List<String> codes = ApiStub.strings(wp == null ? null : wp.optJSONArray("work_codes"));
                if (!p.optString("service").isEmpty() && !codes.contains(p.optString("service"))) continue;
                JSONObject day = null;
                for (JSONObject w : ApiStub.objects(e.optJSONArray("workweek"))) if (w.optInt("weekday") == d.getDayOfWeek().getValue()) day = w;
                if (day == null) continue;
                OffsetDateTime end = d.atTime(java.time.LocalTime.parse(day.getString("end"))).atZone(ApiStub.ZONE).toOffsetDateTime();
                for (OffsetDateTime from = d.atTime(java.time.LocalTime.parse(day.getString("start"))).atZone(ApiStub.ZONE).toOffsetDateTime();
                     !from.plusMinutes(minutes).isAfter(end); from = from.plusMinutes(step)) {
                    OffsetDateTime to = from.plusMinutes(minutes);
                    if (from.isBefore(now) || ProjectRoutes.busy(s, e.getString("id"), from, to, null) || excluded(s, p, from, to)) continue;
                    List<String> prefs = ApiStub.strings(wp == null ? null : wp.optJSONArray("preferences"));
                    double fit = 100 - 3 * i - (prefs.contains(p.optString("service")) ? 0 : 8);
                    JSONObject v = s.coll("vehicles").optJSONObject(e.optString("vehicle_id"));
                    JSONArray reasons = ApiStub.arr("Vrij in agenda", "Heeft de juiste vaardigheid");
                    if (prefs.contains(p.optString("service"))) reasons.put("Voorkeurswerk");
                    JSONObject cand = obj("project", obj("id", p.getString("id"), "number", p.opt("project_number")),
                            "customer", obj("name", p.opt("customer_name"), "phone", p.opt("customer_phone"), "email", p.opt("customer_email")),
                            "schedule", obj("starts_at", ApiStub.iso(from), "ends_at", ApiStub.iso(to), "duration_minutes", minutes),
                            "crew", obj("employee_ids", ApiStub.arr(e.getString("id")), "employee_names", ApiStub.arr(e.optString("display_name"))),
                            "vehicles", obj("codes", v == null ? new JSONArray() : ApiStub.arr(v.optString("code"))), "score", obj("fit", fit), "reasons", reasons);
                    out.add(obj("candidate_version", 1, "candidate_id", ApiStub.sha256((p.getString("id") + e.getString("id") + ApiStub.iso(from)).getBytes(java.nio.charset.StandardCharsets.UTF_8)), "candidate", cand));
                    break;
                }
            }
        }
        out.sort((x, y) -> Double.compare(y.optJSONObject("candidate").optJSONObject("score").optDouble("fit"), x.optJSONObject("candidate").optJSONObject("score").optDouble("fit")));
        JSONArray items = new JSONArray();
        for (JSONObject o : out) if (items.length() < max) items.put(o);
        return items;
    }

    static boolean excluded(ApiStub s, JSONObject p, OffsetDateTime from, OffsetDateTime to) throws Exception {
        for (JSONObject u : s.list("customer_unavailability")) {
            if (!p.getString("id").equals(u.optString("project_id"))) continue;
            OffsetDateTime us = OffsetDateTime.parse(u.getString("starts_at")), ue = OffsetDateTime.parse(u.getString("ends_at"));
            if ("day".equals(u.optString("scope")) ? us.atZoneSameInstant(ApiStub.ZONE).toLocalDate().equals(from.atZoneSameInstant(ApiStub.ZONE).toLocalDate())
                    : us.isBefore(to) && from.isBefore(ue)) return true;
        }
        return false;
    }

    static int range(ApiStub.Req r, String key, int min, int max) {
        int v = r.integer(key);
        if (v < min || v > max) throw err(422, "Veld '" + key + "' moet tussen " + min + " en " + max + " liggen");
        return v;
    }

    static JSONObject incidentJson(ApiStub s, JSONObject i) throws Exception {
        JSONObject o = ApiStub.copy(i);
        JSONObject p = s.coll("projects").optJSONObject(i.optString("project_id"));
        JSONObject e = s.coll("employees").optJSONObject(i.optString("employee_id"));
        JSONObject v = s.coll("vehicles").optJSONObject(i.optString("vehicle_id"));
        o.put("project_number", p == null ? JSONObject.NULL : p.opt("project_number")).put("city", p == null ? JSONObject.NULL : p.opt("city"))
         .put("employee_name", e == null ? JSONObject.NULL : e.opt("display_name")).put("vehicle_code", v == null ? JSONObject.NULL : v.opt("code"));
        return ApiStub.withoutNulls(o);
    }

    static List<JSONObject> todaysRoutes(ApiStub s) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject rd : s.list("route_days")) if (ApiStub.today().toString().equals(rd.optString("service_date"))) out.add(rd);
        return out;
    }

    /** A fleet/live-location row for an employee, derived from today's route and its last GPS sample. */
    static JSONObject person(ApiStub s, JSONObject e) throws Exception {
        JSONObject rd = null;
        for (JSONObject x : todaysRoutes(s)) if (e.getString("id").equals(x.optString("employee_id"))) rd = x;
        JSONObject loc = rd == null ? null : rd.optJSONObject("last_location");
        OffsetDateTime now = OffsetDateTime.now(ApiStub.ZONE);
        String conn = "no_device";
        for (JSONObject d : s.list("devices")) {
            if (!e.getString("id").equals(d.optString("employee_id")) || !d.optBoolean("active")) continue;
            long age = d.isNull("last_seen_at") ? Long.MAX_VALUE : Duration.between(OffsetDateTime.parse(d.getString("last_seen_at")), now).getSeconds();
            String c = age <= 120 ? "online" : age <= 900 ? "stale" : "offline";
            if (conn.equals("no_device") || c.equals("online") || (c.equals("stale") && conn.equals("offline"))) conn = c;
        }
        String quality = "unknown_accuracy";
        if (loc != null) {
            long age = Duration.between(OffsetDateTime.parse(loc.getString("received_at")), now).getSeconds();
            double acc = loc.optDouble("accuracy_m");
            int stale = s.section("planning_policy").optInt("gps_stale_seconds", 300);
            quality = age > 3600 ? "historical" : age > stale ? "stale" : Double.isNaN(acc) ? "unknown_accuracy" : acc <= 25 ? "good" : acc <= 100 ? "usable" : "poor";
        }
        JSONObject next = null;
        if (rd != null) for (JSONObject a : MobileRoutes.stopsOf(s, rd.getString("id"))) {
            if (!Set.of("completed", "cancelled").contains(a.optString("status"))) { next = a; break; }
        }
        JSONObject p = next == null ? null : s.coll("projects").optJSONObject(next.optString("project_id"));
        Long eta = null;
        // no arrival time before the route has started
        boolean running = rd != null && "in_progress".equals(rd.optString("status"));
        if (running && next != null && !next.isNull("eta_expected_arrival") && next.has("eta_expected_arrival")) {
            eta = Math.max(0, Duration.between(now, OffsetDateTime.parse(next.getString("eta_expected_arrival"))).getSeconds());
        }
        return ApiStub.withoutNulls(obj("display_name", e.optString("display_name"), "employee_id", e.getString("id"),
                "actual_latitude", loc == null ? null : loc.opt("latitude"), "actual_longitude", loc == null ? null : loc.opt("longitude"),
                "device_connectivity", conn, "gps_quality", quality, "gps_stale", !"good".equals(quality) && !"usable".equals(quality),
                "gps_captured_at", loc == null ? null : loc.opt("captured_at"), "gps_received_at", loc == null ? null : loc.opt("received_at"),
                "accuracy_m", loc == null ? null : loc.opt("accuracy_m"), "route_status", rd == null ? null : rd.optString("status"),
                "route_day_id", rd == null ? null : rd.getString("id"),
                "project_number", p == null ? null : p.opt("project_number"), "title", p == null ? null : p.opt("title"), "city", p == null ? null : p.opt("city"),
                "eta_status", next == null || !running ? null : next.optString("eta_status"), "eta_seconds", eta, "eta_computed_at", nowIso(),
                "planning_progress", next == null ? null : obj("valid_until", ApiStub.iso(now.plusMinutes(5)), "label", "Volgende stop " + (p == null ? "" : p.optString("project_number")), "source", "road_estimate")));
    }

    private static JSONObject applyOption(ApiStub s, ApiStub.Req r, String requestId) throws Exception {
        JSONObject i = s.get("incidents", r.p.get("id"), "Incident niet gevonden");
        if ("resolved".equals(i.optString("status"))) throw err(409, "Incident is al opgelost");
        String runId = r.str("run_id"), action = r.str("action"), reason = r.str("reason");
        if (!runId.equals(i.optString("latest_run_id"))) throw err(409, "Planning is gewijzigd; vraag de opties opnieuw op");
        if (!r.body.optBoolean("confirm_apply")) throw err(422, "confirm_apply moet waar zijn");
        if (reason.length() < 5) throw err(422, "Reden moet minstens 5 tekens hebben");
        JSONObject run = s.get("option_runs", runId, "Optieset niet gevonden");
        JSONObject option = null;
        for (JSONObject o : ApiStub.objects(run.optJSONArray("options"))) if (action.equals(o.optString("action"))) option = o;
        if (option == null || !option.optBoolean("apply_supported")) throw err(409, "Deze optie is niet (meer) toepasbaar");
        JSONArray affected = new JSONArray();
        if (action.equals("reassign_employee")) {
            String sel = r.str("selected_employee_id");
            boolean ok = false;
            for (JSONObject c : ApiStub.objects(option.getJSONObject("payload").optJSONArray("candidate_employees"))) if (sel.equals(c.optString("employee_id"))) ok = true;
            if (!ok) throw err(409, "Gekozen medewerker is geen veilige optie meer");
            String old = i.optString("employee_id");
            for (JSONObject a : s.list("appointments")) {
                boolean onRoute = !i.isNull("route_day_id") && i.optString("route_day_id").equals(a.optString("route_day_id"));
                boolean onProject = !i.isNull("project_id") && i.optString("project_id").equals(a.optString("project_id"));
                if (!(onRoute || onProject) || Set.of("completed", "cancelled").contains(a.optString("status"))) continue;
                List<String> ids = ApiStub.strings(a.optJSONArray("employee_ids"));
                if (!ids.contains(old)) continue;
                ids.set(ids.indexOf(old), sel);
                a.put("employee_ids", new JSONArray(ids)).put("version", a.optInt("version", 1) + 1);
                ProjectRoutes.placeOnRoute(s, a);
                ProjectRoutes.revokeAccess(s, a.optString("project_id"), a.getString("id"), old);
                ProjectRoutes.grantAccess(s, a.optString("project_id"), a.getString("id"), ids);
                affected.put(a.getString("id"));
            }
            i.put("employee_id", sel);
        } else if (action.equals("swap_vehicle")) {
            String sel = r.str("selected_vehicle_id");
            boolean ok = false;
            for (JSONObject c : ApiStub.objects(option.getJSONObject("payload").optJSONArray("vehicles"))) if (sel.equals(c.optString("vehicle_id"))) ok = true;
            if (!ok) throw err(409, "Gekozen voertuig is geen veilige optie meer");
            JSONObject rd = s.coll("route_days").optJSONObject(i.optString("route_day_id"));
            if (rd == null) throw err(409, "Incident hoort niet bij een routedag");
            rd.put("vehicle_id", sel);
            s.change("route_day", "update", obj("route_day_id", rd.getString("id"), "project_id", "", "appointment_id", ""), ApiStub.arr(rd.optString("employee_id")));
            i.put("vehicle_id", sel);
        } else throw err(422, "Niet-ondersteunde herstelactie");
        i.put("status", "resolved").put("resolution_note", reason).put("resolved_at", nowIso()).put("resolved_by", r.userId()).put("latest_run_id", JSONObject.NULL);
        return obj("incident_id", i.getString("id"), "applied", true, "action", action, "request_id", requestId, "affected_appointment_ids", affected);
    }
}
