/*
 * Stand-in for the Melvinor HTTP API: leads CRM (API.md section 10) - lead detail with responsibility,
 * tasks and contact notes; versioned writes answer 409 when stale, notes are idempotent on
 * client_request_id.
 */
package nl.melvinor.stub;

import static nl.melvinor.stub.ApiStub.err;
import static nl.melvinor.stub.ApiStub.nowIso;
import static nl.melvinor.stub.ApiStub.obj;

import java.time.OffsetDateTime;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LeadRoutes {
    private LeadRoutes() { }

    static final Set<String> CONTACT = Set.of("phone", "email", "whatsapp", "internal", "other");

    static void register(ApiStub s) {
        s.on("GET", "/api/v1/leads/{id}", r -> {
            s.require(r, "leads.read");
            return leadJson(s, r, lead(s, r));
        });

        s.on("POST", "/api/v1/leads/{id}/responsibility", r -> {
            s.require(r, "leads.manage");
            JSONObject l = lead(s, r);
            JSONObject resp = l.optJSONObject("responsibility");
            if (resp == null) { resp = obj("employee_id", null, "employee_name", null, "version", 0); l.put("responsibility", resp); }
            int expected = r.integer("expected_version");
            if (expected != resp.optInt("version", 0)) throw err(409, "Verantwoordelijke is intussen gewijzigd door een andere gebruiker");
            String emp = r.optStr("employee_id");
            JSONObject e = emp == null ? null : s.get("employees", emp, "Medewerker niet gevonden");
            resp.put("employee_id", emp == null ? JSONObject.NULL : emp).put("employee_name", e == null ? JSONObject.NULL : e.optString("display_name"))
                .put("version", expected + 1).put("updated_at", nowIso());
            if ("new".equals(l.optString("status"))) l.put("status", "open");
            return leadJson(s, r, l);
        });

        s.on("POST", "/api/v1/leads/{id}/tasks/{taskId}/status", r -> {
            s.require(r, "leads.manage");
            JSONObject l = lead(s, r), t = null;
            for (JSONObject x : ApiStub.objects(l.optJSONArray("tasks"))) if (r.p.get("taskId").equals(x.optString("id"))) t = x;
            if (t == null) throw err(404, "Taak niet gevonden");
            String status = r.str("status");
            if (!Set.of("completed", "open").contains(status)) throw err(422, "status moet completed of open zijn");
            if ("cancelled".equals(t.optString("status"))) throw err(409, "Taak is geannuleerd");
            ApiStub.checkVersion(t, r.integer("expected_version"));
            t.put("status", status).put("completed_at", status.equals("completed") ? nowIso() : JSONObject.NULL);
            return leadJson(s, r, l);
        });

        s.on("POST", "/api/v1/leads/{id}/tasks", r -> {
            s.require(r, "leads.manage");
            JSONObject l = lead(s, r);
            String title = r.str("title");
            if (title.length() > 160) throw err(422, "Titel is te lang (max. 160 tekens)");
            String due = ApiStub.date(r.str("due_on"), "due_on").toString();
            String emp = r.optStr("employee_id");
            JSONObject e = emp == null ? null : s.get("employees", emp, "Medewerker niet gevonden");
            String reminder = r.optStr("reminder_due_at");
            if (reminder != null) reminder = ApiStub.iso(ApiStub.time(reminder, "reminder_due_at"));
            JSONArray tasks = l.optJSONArray("tasks");
            if (tasks == null) { tasks = new JSONArray(); l.put("tasks", tasks); }
            tasks.put(obj("id", s.newId("lt"), "title", title, "status", "open", "due_on", due, "employee_id", emp,
                    "assigned_employee_name", e == null ? null : e.optString("display_name"), "reminder_due_at", reminder, "version", 1,
                    "created_at", nowIso(), "created_by", r.userId()));
            return leadJson(s, r, l);
        });

        s.on("POST", "/api/v1/leads/{id}/notes", r -> {
            s.require(r, "leads.manage");
            JSONObject l = lead(s, r);
            String clientId = r.optStr("client_request_id");
            return s.once("lead-note " + l.getString("id"), clientId, () -> {
                String method = r.str("contact_method"), note = r.str("note");
                if (!CONTACT.contains(method)) throw err(422, "Onbekende contactvorm: " + method);
                if (note.length() > 2000) throw err(422, "Notitie is te lang (max. 2000 tekens)");
                JSONArray notes = l.optJSONArray("notes");
                if (notes == null) { notes = new JSONArray(); l.put("notes", notes); }
                notes.put(obj("id", s.newId("ln"), "contact_method", method, "note", note, "created_by", r.user.optString("display_name"),
                        "created_at", nowIso(), "client_request_id", clientId));
                return leadJson(s, r, l);
            });
        });
    }

    private static JSONObject lead(ApiStub s, ApiStub.Req r) throws Exception {
        return s.get("leads", r.p.get("id"), "Lead niet gevonden");
    }

    private static JSONObject leadJson(ApiStub s, ApiStub.Req r, JSONObject l) throws Exception {
        JSONObject o = ApiStub.copy(l);
        if (o.optJSONObject("responsibility") == null) o.put("responsibility", obj("employee_id", null, "employee_name", null, "version", 0));
        ApiStub.withoutNulls(o.getJSONObject("responsibility")); // unassigned: no responsible is named
        JSONArray employees = new JSONArray();
        for (JSONObject e : s.list("employees")) if (e.optBoolean("active")) employees.put(obj("id", e.getString("id"), "label", e.optString("display_name")));
        o.put("can_manage", s.can(r, "leads.manage")).put("employees", employees);
        if (o.optJSONArray("tasks") == null) o.put("tasks", new JSONArray());
        if (o.optJSONArray("notes") == null) o.put("notes", new JSONArray());
        o.put("generated_at", ApiStub.iso(OffsetDateTime.now(ApiStub.ZONE)));
        return o;
    }
}
