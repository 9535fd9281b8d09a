/*
 * Stand-in for the Melvinor HTTP API: users & accounts (API.md section 8) - overview and detail,
 * create, password/block/restore/remove, employee link, roles (with last-owner protection) and
 * remote device wipe. Every change revokes the account's sessions where the real service would.
 */
package nl.melvinor.stub;

import static nl.melvinor.stub.ApiStub.err;
import static nl.melvinor.stub.ApiStub.nowIso;
import static nl.melvinor.stub.ApiStub.obj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class UserRoutes {
    private UserRoutes() { }

    static final java.time.format.DateTimeFormatter MILLIS = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    static void register(ApiStub s) {
        s.on("GET", "/api/v1/users", r -> {
            s.require(r, "users.manage");
            JSONArray items = new JSONArray(), roles = new JSONArray(), unlinked = new JSONArray();
            for (JSONObject u : s.list("users")) {
                int devices = 0, active = 0, wipes = 0;
                for (JSONObject d : s.list("devices")) if (u.getString("id").equals(d.optString("user_id"))) {
                    devices++;
                    if (d.optBoolean("active")) active++;
                    if (AuthRoutes.wipePending(d)) wipes++;
                }
                items.put(obj("id", u.getString("id"), "display_name", u.optString("display_name"), "email", u.optString("email"),
                        "status", u.optString("status"), "roles", new JSONArray(ApiStub.strings(u.optJSONArray("roles"))), "role_codes", new JSONArray(ApiStub.strings(u.optJSONArray("roles"))),
                        "device_count", devices, "active_device_count", active, "wipe_pending_count", wipes,
                        "mfa_enabled", u.optBoolean("mfa_enabled"), "employee_id", u.opt("employee_id"), "updated_at", u.optString("updated_at")));
            }
            for (JSONObject role : s.list("roles")) roles.put(obj("code", role.optString("code"), "name", role.optString("name"),
                    "permission_codes", new JSONArray(ApiStub.strings(role.optJSONArray("permission_codes")))));
            for (JSONObject e : s.list("employees")) if (e.isNull("user_id") || !e.has("user_id")) {
                unlinked.put(obj("id", e.getString("id"), "display_name", e.optString("display_name"), "employee_code", e.optString("employee_code")));
            }
            return obj("items", items, "roles_available", roles, "unlinked_employees", unlinked);
        });

        s.on("GET", "/api/v1/users/{id}", r -> {
            s.require(r, "users.manage");
            return detail(s, r, user(s, r));
        });

        s.on("POST", "/api/v1/users", r -> {
            s.require(r, "users.manage");
            String name = r.str("display_name"), email = r.str("email").toLowerCase(), pw = r.body.optString("temporary_password", "");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err(422, "Ongeldig e-mailadres");
            if (pw.length() < 12 || pw.length() > 200) throw err(422, "Tijdelijk wachtwoord moet 12 tot 200 tekens hebben");
            String role = r.str("role_code");
            if (s.coll("roles").optJSONObject(role) == null) throw err(422, "Onbekende rol: " + role);
            for (JSONObject u : s.list("users")) if (email.equalsIgnoreCase(u.optString("email")) && !"removed".equals(u.optString("status"))) throw err(409, "E-mailadres is al in gebruik");
            String newCode = r.optStr("new_employee_code"), empId = r.optStr("employee_id");
            if (newCode != null && empId != null) throw err(422, "Kies een nieuwe of een bestaande medewerker, niet beide");
            String id = s.newId("u");
            if (newCode != null) {
                if (!newCode.matches("[A-Za-z0-9_-]{1,40}")) throw err(422, "Ongeldige medewerkercode");
                for (JSONObject e : s.list("employees")) if (newCode.equalsIgnoreCase(e.optString("employee_code"))) throw err(409, "Medewerkercode bestaat al");
                empId = s.newId("emp");
                s.putIn("employees", obj("id", empId, "employee_code", newCode, "display_name", name, "active", true, "work_suspended", false,
                        "user_id", id, "phone", null, "home_latitude", null, "home_longitude", null, "vehicle_id", null, "workweek", new JSONArray(),
                        "work_profile", obj("work_codes", new JSONArray(), "preferences", new JSONArray(), "availability", "available", "version", 1)));
            } else if (empId != null) {
                JSONObject e = s.get("employees", empId, "Medewerker niet gevonden");
                if (!e.isNull("user_id") && e.has("user_id")) throw err(409, "Medewerker is al aan een account gekoppeld");
                e.put("user_id", id);
            }
            JSONObject u = obj("id", id, "email", email, "display_name", name, "status", "active", "roles", ApiStub.arr(role),
                    "employee_id", empId, "mfa_required", false, "mfa_enabled", false, "updated_at", nowIso(), "must_change_password", true);
            s.setPassword(u, pw);
            s.putIn("users", u);
            return detail(s, r, u);
        });

        s.on("POST", "/api/v1/users/{id}/account", r -> {
            s.require(r, "users.manage");
            JSONObject u = user(s, r);
            expectUpdated(r, u);
            String action = r.str("action"), reason = r.str("reason");
            if (reason.length() < 3) throw err(422, "Reden moet minstens 3 tekens hebben");
            boolean self = u.getString("id").equals(r.userId());
            switch (action) {
                case "password": {
                    String pw = r.body.optString("new_password", "");
                    if (pw.length() < 12 || pw.length() > 200) throw err(422, "Wachtwoord moet 12 tot 200 tekens hebben");
                    s.setPassword(u, pw);
                    u.put("must_change_password", true);
                    revokeSessions(s, u);
                    break;
                }
                case "block": case "remove": {
                    if (self) throw err(409, "Je kunt je eigen account niet blokkeren of verwijderen");
                    lastOwnerGuard(s, u, Collections.emptyList());
                    String effect = r.body.optString("work_effect", "access_only");
                    if (!effect.equals("suspend_employee") && !effect.equals("access_only")) throw err(422, "Onbekend werkeffect");
                    if (action.equals("remove") && "removed".equals(u.optString("status"))) throw err(409, "Account is al verwijderd");
                    u.put("status", action.equals("block") ? "blocked" : "removed");
                    JSONObject e = s.coll("employees").optJSONObject(u.optString("employee_id"));
                    if (e != null && effect.equals("suspend_employee")) e.put("work_suspended", true);
                    revokeSessions(s, u);
                    break;
                }
                case "restore": {
                    if ("active".equals(u.optString("status"))) throw err(409, "Account is al actief");
                    u.put("status", "active");
                    JSONObject e = s.coll("employees").optJSONObject(u.optString("employee_id"));
                    if (e != null) e.put("work_suspended", false);
                    break;
                }
                default: throw err(422, "Onbekende actie: " + action);
            }
            touch(s, u, r, action, reason);
            return detail(s, r, u);
        });

        s.on("POST", "/api/v1/users/{id}/employee-link", r -> {
            s.require(r, "users.manage");
            JSONObject u = user(s, r);
            expectUpdated(r, u);
            String reason = r.str("reason");
            JSONObject e = s.get("employees", r.str("employee_id"), "Medewerker niet gevonden");
            if (!e.isNull("user_id") && e.has("user_id") && !u.getString("id").equals(e.optString("user_id"))) throw err(409, "Medewerker is al aan een ander account gekoppeld");
            JSONObject old = s.coll("employees").optJSONObject(u.optString("employee_id"));
            if (old != null) old.put("user_id", JSONObject.NULL);
            e.put("user_id", u.getString("id"));
            u.put("employee_id", e.getString("id"));
            revokeSessions(s, u);
            touch(s, u, r, "employee_link", reason);
            return detail(s, r, u);
        });

        ApiStub.Handler roles = r -> {
            s.require(r, "users.manage");
            JSONObject u = user(s, r);
            String reason = r.str("reason");
            List<String> next = sorted(r.body.optJSONArray("role_codes")), expected = sorted(r.body.optJSONArray("expected_role_codes"));
            if (!expected.equals(sorted(u.optJSONArray("roles")))) throw err(409, "Rollen zijn intussen gewijzigd door een andere gebruiker");
            if (next.isEmpty()) throw err(422, "Minstens een rol is verplicht");
            for (String code : next) if (s.coll("roles").optJSONObject(code) == null) throw err(422, "Onbekende rol: " + code);
            lastOwnerGuard(s, u, next);
            u.put("roles", new JSONArray(next));
            revokeSessions(s, u);
            touch(s, u, r, "roles", reason);
            return detail(s, r, u);
        };
        s.on("PATCH", "/api/v1/users/{id}/roles", roles);
        s.on("POST", "/api/v1/users/{id}/roles", roles); // clients that cannot send PATCH

        s.on("POST", "/api/v1/users/{id}/devices/{deviceId}/wipe", r -> {
            s.require(r, "users.manage");
            JSONObject u = user(s, r);
            String reason = r.str("reason");
            if (reason.length() < 3) throw err(422, "Reden moet minstens 3 tekens hebben");
            JSONObject d = s.get("devices", r.p.get("deviceId"), "Toestel niet gevonden");
            if (!u.getString("id").equals(d.optString("user_id"))) throw err(404, "Toestel hoort niet bij dit account");
            if (!d.optBoolean("can_receive_wipe", true) || d.optBoolean("control_token_revoked")) throw err(409, "Dit toestel kan geen wisopdracht ontvangen");
            if (!AuthRoutes.wipePending(d)) d.put("wipe_requested_at", nowIso()).put("wipe_acknowledged_at", JSONObject.NULL).put("wipe_reason", reason);
            return detail(s, r, u);
        });

        s.on("POST", "/api/v1/users/{id}/block-and-wipe", r -> {
            s.require(r, "users.manage");
            JSONObject u = user(s, r);
            String reason = r.str("reason");
            if (u.getString("id").equals(r.userId())) throw err(409, "Je kunt je eigen account niet blokkeren");
            lastOwnerGuard(s, u, Collections.emptyList());
            u.put("status", "blocked");
            revokeSessions(s, u);
            int wiped = 0;
            for (JSONObject d : s.list("devices")) if (u.getString("id").equals(d.optString("user_id")) && d.optBoolean("active") && !AuthRoutes.wipePending(d)) {
                d.put("wipe_requested_at", nowIso()).put("wipe_acknowledged_at", JSONObject.NULL).put("wipe_reason", reason);
                wiped++;
            }
            touch(s, u, r, "block_and_wipe", reason);
            JSONObject out = detail(s, r, u);
            out.put("wipe_requested_count", wiped);
            return out;
        });
    }

    private static JSONObject user(ApiStub s, ApiStub.Req r) throws Exception {
        return s.get("users", r.p.get("id"), "Gebruiker niet gevonden");
    }

    private static void expectUpdated(ApiStub.Req r, JSONObject u) {
        String expected = r.str("expected_updated_at");
        if (!expected.equals(u.optString("updated_at"))) throw err(409, "Account is intussen gewijzigd; laad opnieuw");
    }

    private static void touch(ApiStub s, JSONObject u, ApiStub.Req r, String action, String reason) throws Exception {
        String old = u.optString("updated_at");
        java.time.OffsetDateTime t = java.time.OffsetDateTime.now(ApiStub.ZONE);
        String next = t.format(MILLIS);
        if (next.compareTo(old) <= 0 && old.length() == next.length()) next = java.time.OffsetDateTime.parse(old).plusNanos(1_000_000).format(MILLIS);
        u.put("updated_at", next);
        s.putIn("audit_log", obj("id", s.newId("audit"), "user_id", u.getString("id"), "actor_id", r.userId(), "action", action, "reason", reason, "at", nowIso()));
    }

    static void revokeSessions(ApiStub s, JSONObject u) throws Exception {
        JSONObject sessions = s.coll("sessions");
        for (java.util.Iterator<String> it = sessions.keys(); it.hasNext(); ) {
            JSONObject ss = sessions.getJSONObject(it.next());
            if (u.getString("id").equals(ss.optString("user_id"))) ss.put("revoked", true);
        }
    }

    /** 409 when the change would leave no active owner. */
    private static void lastOwnerGuard(ApiStub s, JSONObject u, List<String> newRoles) throws Exception {
        if (!ApiStub.strings(u.optJSONArray("roles")).contains("owner") || newRoles.contains("owner")) return;
        for (JSONObject o : s.list("users")) {
            if (!o.getString("id").equals(u.getString("id")) && "active".equals(o.optString("status")) && ApiStub.strings(o.optJSONArray("roles")).contains("owner")) return;
        }
        throw err(409, "De laatste eigenaar kan niet worden verwijderd, geblokkeerd of van rol veranderd");
    }

    private static List<String> sorted(JSONArray a) {
        List<String> l = new ArrayList<>(ApiStub.strings(a));
        Collections.sort(l);
        return l;
    }

    private static JSONObject detail(ApiStub s, ApiStub.Req r, JSONObject u) throws Exception {
        JSONObject e = s.coll("employees").optJSONObject(u.optString("employee_id"));
        int open = 0;
        if (e != null) for (JSONObject a : s.list("appointments")) {
            if (ApiStub.strings(a.optJSONArray("employee_ids")).contains(e.getString("id")) && !"completed".equals(a.optString("status")) && !"cancelled".equals(a.optString("status"))) open++;
        }
        JSONArray devices = new JSONArray();
        for (JSONObject d : s.list("devices")) if (u.getString("id").equals(d.optString("user_id"))) {
            devices.put(obj("id", d.getString("id"), "display_name", d.optString("display_name"), "wipe_requested_at", d.opt("wipe_requested_at"),
                    "wipe_acknowledged_at", d.opt("wipe_acknowledged_at"), "active", d.optBoolean("active"), "last_seen_at", d.opt("last_seen_at"),
                    "can_receive_wipe", d.optBoolean("can_receive_wipe", true) && !d.optBoolean("control_token_revoked")));
        }
        return obj("user", obj("id", u.getString("id"), "display_name", u.optString("display_name"), "email", u.optString("email"),
                        "status", u.optString("status"), "mfa_enabled", u.optBoolean("mfa_enabled"), "updated_at", u.optString("updated_at")),
                "roles", new JSONArray(ApiStub.strings(u.optJSONArray("roles"))), "open_assignments", open,
                "employee", e == null ? null : obj("id", e.getString("id"), "display_name", e.optString("display_name"), "employee_code", e.optString("employee_code"),
                        "work_suspended", e.optBoolean("work_suspended")),
                "is_self", u.getString("id").equals(r.userId()), "devices", devices);
    }
}
