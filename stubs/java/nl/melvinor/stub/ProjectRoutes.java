/*
 * Stand-in for the Melvinor HTTP API: projects (API.md section 6) - project detail, completion with
 * work lines (feeds the invoice drafts of section 11), aftercare resolve, planning recommendations and
 * proposed appointments. Project work profiles live in ResourceRoutes (section 9.8), media upload in
 * MobileRoutes (3.8).
 */
package nl.melvinor.stub;

import static nl.melvinor.stub.ApiStub.err;
import static nl.melvinor.stub.ApiStub.nowIso;
import static nl.melvinor.stub.ApiStub.obj;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProjectRoutes {
    private ProjectRoutes() { }

    static final String[] PROJECT_FIELDS = {"id", "project_number", "title", "customer_name", "customer_phone", "customer_email",
            "address_line", "postal_code", "city", "province", "category", "service", "description", "status", "created_at", "notes", "work_type"};

    static void register(ApiStub s) {
        // 6.1 project detail
        s.on("GET", "/api/v1/projects/{id}", r -> {
            JSONObject p = s.get("projects", r.p.get("id"), "Project niet gevonden");
            MobileRoutes.requireProjectAccess(s, r, p.getString("id"));
            JSONObject info = projectInfo(p);
            JSONObject out = projectInfo(p);
            out.put("project", info);
            JSONArray media = new JSONArray();
            for (JSONObject m : s.list("media")) if (p.getString("id").equals(m.optString("project_id"))) {
                media.put(obj("id", m.getString("id"), "media_kind", m.optString("media_kind"), "created_at", m.optString("created_at"),
                        "content_type", m.optString("content_type"), "sha256", m.optString("sha256"), "file_name", m.optString("file_name")));
            }
            JSONArray appointments = new JSONArray();
            for (JSONObject a : appointmentsOf(s, p.getString("id"))) appointments.put(appointmentJson(s, a));
            JSONObject completion = null;
            for (JSONObject c : s.list("completions")) if (p.getString("id").equals(c.optString("project_id"))) completion = c;
            out.put("media", media).put("materials", p.optJSONArray("materials") == null ? new JSONArray() : p.optJSONArray("materials"))
               .put("appointments", appointments).put("aftercare", p.optJSONObject("aftercare") == null ? new JSONObject() : p.optJSONObject("aftercare"))
               .put("completion", completion == null ? JSONObject.NULL : completion);
            return out;
        });

        // 6.2 completion from the phone (idempotent on client_completion_id)
        s.on("POST", "/api/v1/projects/{id}/completion", r -> {
            JSONObject p = s.get("projects", r.p.get("id"), "Project niet gevonden");
            MobileRoutes.requireProjectAccess(s, r, p.getString("id"));
            String clientId = r.str("client_completion_id");
            return s.once("completion " + p.getString("id"), clientId, () -> complete(s, r, p, clientId));
        });

        // 6.3 aftercare done
        s.on("POST", "/api/v1/projects/{id}/aftercare/resolve", r -> {
            s.requireAny(r, "projects.manage", "planning.manage");
            JSONObject p = s.get("projects", r.p.get("id"), "Project niet gevonden");
            JSONObject care = p.optJSONObject("aftercare");
            if (care == null || !care.optBoolean("required") || care.optBoolean("resolved")) throw err(409, "Dit project heeft geen openstaande nazorg");
            String notes = r.optStr("notes");
            if (notes != null && notes.length() > 1000) throw err(422, "Notitie is te lang (max. 1000 tekens)");
            care.put("resolved", true).put("resolved_at", nowIso()).put("resolved_by", r.userId()).put("resolution_notes", notes == null ? JSONObject.NULL : notes);
            for (JSONObject inv : s.list("invoice_drafts")) {
                if (p.getString("id").equals(inv.optString("project_id")) && inv.optBoolean("aftercare_required")) {
                    inv.put("aftercare_required", false).put("version", inv.optInt("version", 1) + 1);
                }
            }
            return obj("project_id", p.getString("id"), "aftercare", care);
        });

        // 6.5 free slots for the project's kind of work
        s.on("POST", "/api/v1/projects/{id}/planning-recommendations", r -> {
            s.require(r, "planning.read");
            JSONObject p = s.get("projects", r.p.get("id"), "Project niet gevonden");
            LocalDate start = ApiStub.date(r.str("start_date"), "start_date"), end = ApiStub.date(r.str("end_date"), "end_date");
            if (end.isBefore(start) || start.plusDays(62).isBefore(end)) throw err(422, "Periode ongeldig (max. 62 dagen)");
            int max = Math.max(1, Math.min(50, r.body.optInt("max_results", 20)));
            String exclude = r.optStr("exclude_appointment_id");
            int minutes = 120;
            JSONArray items = new JSONArray();
            for (LocalDate d = start; !d.isAfter(end) && items.length() < max; d = d.plusDays(1)) {
                if (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) continue;
                for (String t : new String[]{"08:00", "10:30", "13:30"}) {
                    OffsetDateTime from = d.atTime(LocalTime.parse(t)).atZone(ApiStub.ZONE).toOffsetDateTime(), to = from.plusMinutes(minutes);
                    if (from.isBefore(OffsetDateTime.now(ApiStub.ZONE))) continue;
                    for (JSONObject e : s.list("employees")) {
                        if (items.length() >= max) break;
                        if (!e.optBoolean("active") || e.optBoolean("work_suspended") || absent(s, e.getString("id"), d)) continue;
                        List<String> codes = ApiStub.strings(e.optJSONObject("work_profile") == null ? null : e.optJSONObject("work_profile").optJSONArray("work_codes"));
                        if (!p.optString("work_type").isEmpty() && !codes.contains(p.optString("work_type"))) continue;
                        if (busy(s, e.getString("id"), from, to, exclude)) continue;
                        int score = 100 - items.length() * 3 - (codes.indexOf(p.optString("work_type")) == 0 ? 0 : 5);
                        items.put(obj("starts_at", ApiStub.iso(from), "ends_at", ApiStub.iso(to), "duration_minutes", minutes,
                                "employee_ids", ApiStub.arr(e.getString("id")), "employee_names", ApiStub.arr(e.optString("display_name")),
                                "score", score, "reasons", ApiStub.arr("Vrij in agenda", "Heeft de juiste vaardigheid")));
                    }
                }
            }
            return obj("project_id", p.getString("id"), "items", items, "generated_at", nowIso());
        });

        // 6.6 planner proposes an appointment (Idempotency-Key handled by the core)
        s.on("POST", "/api/v1/projects/{id}/proposed-appointments", r -> {
            s.require(r, "planning.manage");
            JSONObject p = s.get("projects", r.p.get("id"), "Project niet gevonden");
            return propose(s, r, p);
        });
    }

    static JSONObject projectInfo(JSONObject p) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : PROJECT_FIELDS) o.put(k, p.has(k) ? p.get(k) : JSONObject.NULL);
        return o;
    }

    static List<JSONObject> appointmentsOf(ApiStub s, String projectId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : s.list("appointments")) if (projectId.equals(a.optString("project_id"))) out.add(a);
        return out;
    }

    static JSONObject appointmentJson(ApiStub s, JSONObject a) throws Exception {
        JSONObject o = ApiStub.copy(a);
        JSONArray names = new JSONArray();
        for (String id : ApiStub.strings(a.optJSONArray("employee_ids"))) {
            JSONObject e = s.coll("employees").optJSONObject(id);
            names.put(e == null ? id : e.optString("display_name"));
        }
        o.put("employee_names", names);
        return o;
    }

    static boolean absent(ApiStub s, String employeeId, LocalDate d) throws Exception {
        for (JSONObject a : s.list("absences")) {
            if (!employeeId.equals(a.optString("employee_id")) || "rejected".equals(a.optString("status"))) continue;
            LocalDate from = LocalDate.parse(a.optString("starts_on")), to = LocalDate.parse(a.optString("ends_on"));
            if (!d.isBefore(from) && !d.isAfter(to)) return true;
        }
        return false;
    }

    /** True when the employee has a non-cancelled appointment overlapping [from, to). */
    static boolean busy(ApiStub s, String employeeId, OffsetDateTime from, OffsetDateTime to, String excludeId) throws Exception {
        for (JSONObject a : s.list("appointments")) {
            if (a.getString("id").equals(excludeId) || "cancelled".equals(a.optString("status"))) continue;
            if (!ApiStub.strings(a.optJSONArray("employee_ids")).contains(employeeId)) continue;
            OffsetDateTime as = OffsetDateTime.parse(a.getString("starts_at")), ae = OffsetDateTime.parse(a.getString("ends_at"));
            if (as.isBefore(to) && from.isBefore(ae)) return true;
        }
        return false;
    }

    /** Validates starts_at/ends_at/employee_ids of a body; answers [from, to]. */
    static OffsetDateTime[] slot(ApiStub s, ApiStub.Req r) throws Exception {
        OffsetDateTime from = ApiStub.time(r.str("starts_at"), "starts_at"), to = ApiStub.time(r.str("ends_at"), "ends_at");
        if (!from.isBefore(to)) throw err(422, "Eindtijd moet na de begintijd liggen");
        JSONArray ids = r.body.optJSONArray("employee_ids");
        if (ids != null) for (String id : ApiStub.strings(ids)) {
            JSONObject e = s.coll("employees").optJSONObject(id);
            if (e == null || !e.optBoolean("active")) throw err(422, "Onbekende of inactieve medewerker: " + id);
        }
        return new OffsetDateTime[]{from, to};
    }

    /** The route day of an employee on a date; created (planned) when missing. */
    static JSONObject routeDayFor(ApiStub s, String employeeId, LocalDate d) throws Exception {
        for (JSONObject rd : s.list("route_days")) {
            if (employeeId.equals(rd.optString("employee_id")) && d.toString().equals(rd.optString("service_date"))) return rd;
        }
        JSONObject e = s.get("employees", employeeId, "Medewerker niet gevonden");
        return s.putIn("route_days", obj("id", s.newId("rd"), "employee_id", employeeId, "vehicle_id", e.opt("vehicle_id"),
                "service_date", d.toString(), "status", "planned", "home_tracking_available", false, "home_eta_status", "not_started",
                "started_at", null, "completed_at", null));
    }

    /** Puts an appointment on its first employee's route day at the right stop order; the route it left is renumbered too. */
    static void placeOnRoute(ApiStub s, JSONObject a) throws Exception {
        String left = a.isNull("route_day_id") ? null : a.optString("route_day_id", null);
        List<String> ids = ApiStub.strings(a.optJSONArray("employee_ids"));
        a.put("route_day_id", JSONObject.NULL);
        if (!ids.isEmpty()) {
            LocalDate d = OffsetDateTime.parse(a.getString("starts_at")).atZoneSameInstant(ApiStub.ZONE).toLocalDate();
            a.put("route_day_id", routeDayFor(s, ids.get(0), d).getString("id"));
            renumber(s, a.getString("route_day_id"));
        }
        if (left != null && !left.equals(a.optString("route_day_id"))) renumber(s, left);
    }

    /** Numbers a route day's stops 1, 2, 3 ... by start time. */
    static void renumber(ApiStub s, String routeDayId) throws Exception {
        List<JSONObject> stops = MobileRoutes.stopsOf(s, routeDayId);
        stops.sort((x, y) -> x.optString("starts_at").compareTo(y.optString("starts_at")));
        int n = 1;
        for (JSONObject st : stops) st.put("stop_order", n++);
    }

    /** Grants project access to the appointment's employees and logs the changes for their phones. */
    static void grantAccess(ApiStub s, String projectId, String appointmentId, List<String> employeeIds) throws Exception {
        for (String emp : employeeIds) {
            boolean has = false;
            for (JSONObject pa : s.list("project_access")) if (projectId.equals(pa.optString("project_id")) && emp.equals(pa.optString("employee_id"))) has = true;
            if (!has) s.putIn("project_access", obj("id", s.newId("pa"), "project_id", projectId, "employee_id", emp));
            s.change("project_access", "upsert", obj("project_id", projectId, "appointment_id", appointmentId), ApiStub.arr(emp));
        }
    }

    /** Removes an employee's access to a project (his phone drops the stop). */
    static void revokeAccess(ApiStub s, String projectId, String appointmentId, String employeeId) throws Exception {
        for (JSONObject pa : s.list("project_access")) {
            if (projectId.equals(pa.optString("project_id")) && employeeId.equals(pa.optString("employee_id"))) s.coll("project_access").remove(pa.getString("id"));
        }
        s.change("project_access", "delete", obj("project_id", projectId, "appointment_id", appointmentId), ApiStub.arr(employeeId));
    }

    static JSONObject propose(ApiStub s, ApiStub.Req r, JSONObject p) throws Exception {
        OffsetDateTime[] t = slot(s, r);
        List<String> ids = ApiStub.strings(r.body.optJSONArray("employee_ids"));
        if (ids.isEmpty()) throw err(422, "Kies minstens een medewerker");
        for (String id : ids) if (busy(s, id, t[0], t[1], null)) throw err(409, "Medewerker " + id + " is dan al ingepland");
        JSONObject a = obj("id", s.newId("apt"), "project_id", p.getString("id"), "starts_at", ApiStub.iso(t[0]), "ends_at", ApiStub.iso(t[1]),
                "status", "proposed", "version", 1, "employee_ids", new JSONArray(ids), "customer_confirmed", false, "pinned", false,
                "manual_locked", false, "eta_expected_arrival", null, "eta_delay_minutes", 0, "eta_status", "calculating", "stop_order", 99,
                "created_by", r.userId(), "created_at", nowIso());
        s.putIn("appointments", a);
        placeOnRoute(s, a);
        p.put("already_planned", true);
        if ("new".equals(p.optString("status"))) p.put("status", "planned");
        grantAccess(s, p.getString("id"), a.getString("id"), ids);
        return appointmentJson(s, a);
    }

    private static JSONObject complete(ApiStub s, ApiStub.Req r, JSONObject p, String clientId) throws Exception {
        JSONArray lines = r.body.optJSONArray("lines");
        if (lines == null || lines.length() == 0) throw err(422, "Minstens een werkregel is verplicht");
        String amendmentId = r.optStr("amendment_id");
        if (amendmentId != null) {
            JSONObject am = s.get("amendments", amendmentId, "Wijziging niet gevonden");
            if (!"pending".equals(am.optString("status"))) throw err(409, "Deze wijziging is al verwerkt");
            am.put("status", "applied").put("applied_at", nowIso());
        }
        boolean aftercare = r.body.optBoolean("aftercare_required");
        String invoiceId = s.newId("inv");
        JSONArray stored = new JSONArray();
        int missing = 0;
        for (JSONObject l : ApiStub.objects(lines)) {
            String desc = l.optString("description", "").trim();
            if (desc.isEmpty()) throw err(422, "Werkregel zonder omschrijving");
            double qty = l.optDouble("quantity", 1);
            if (!(qty > 0)) throw err(422, "Aantal moet groter dan 0 zijn");
            Object price = l.has("unit_price_cents") && !l.isNull("unit_price_cents") ? (Object) l.optInt("unit_price_cents") : JSONObject.NULL;
            if (price == JSONObject.NULL) missing++;
            JSONObject line = obj("id", s.newId("cwl"), "invoice_id", invoiceId, "description", desc, "quantity", qty,
                    "unit", l.optString("unit", "stuk"), "source", l.optString("source", "original"), "unit_price_cents", price);
            s.putIn("completion_work_lines", line);
            stored.put(line);
        }
        String at = nowIso();
        JSONObject c = obj("id", s.newId("cmp"), "client_completion_id", clientId, "project_id", p.getString("id"), "amendment_id", amendmentId,
                "customer_name", r.optStr("customer_name"), "notes", r.optStr("notes"), "aftercare_required", aftercare,
                "aftercare_notes", r.optStr("aftercare_notes"), "lines", stored, "submitted_by", r.userId(), "received_at", at,
                "invoice_draft_id", invoiceId);
        s.putIn("completions", c);
        if (aftercare) p.put("aftercare", obj("required", true, "notes", r.optStr("aftercare_notes"), "resolved", false));
        p.put("status", "completed");
        String reason = missing > 0 ? missing + " werkregel(s) zonder prijs" : aftercare ? "Nazorg vereist" : null;
        s.putIn("invoice_drafts", obj("id", invoiceId, "project_id", p.getString("id"), "version", 1,
                "status", reason == null ? "waiting_review" : "blocked", "block_reason", reason, "aftercare_required", aftercare,
                "aftercare_notes", r.optStr("aftercare_notes"), "created_at", at, "completion_id", c.getString("id")));
        s.change("project", "update", obj("project_id", p.getString("id"), "appointment_id", ""));
        return obj("id", c.getString("id"), "client_completion_id", clientId, "project_id", p.getString("id"),
                "invoice_draft_id", invoiceId, "status", "received", "received_at", at);
    }
}
