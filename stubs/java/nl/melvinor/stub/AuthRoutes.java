/*
 * Stand-in for the Melvinor HTTP API: sign-in, session and MFA (API.md section 1), device registration
 * and remote wipe control (section 2), app update manifest and APK, meta contract and absence inbox
 * (section 12).
 */
package nl.melvinor.stub;

import static nl.melvinor.stub.ApiStub.err;
import static nl.melvinor.stub.ApiStub.nowIso;
import static nl.melvinor.stub.ApiStub.obj;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class AuthRoutes {
    private AuthRoutes() { }

    static void register(ApiStub s) {
        // 1.1 sign in; MFA-enabled accounts need a valid otp.
        s.onPublic("POST", "/api/v1/auth/login", r -> {
            String email = r.optStr("email"), password = r.body.optString("password", "");
            JSONObject user = null;
            for (JSONObject u : s.list("users")) if (u.optString("email").equalsIgnoreCase(email == null ? "" : email)) user = u;
            if (user == null || "removed".equals(user.optString("status")) || !ApiStub.passwordMatches(user, password)) {
                throw err(401, "Onjuist e-mailadres of wachtwoord");
            }
            if (!"active".equals(user.optString("status"))) throw err(403, "Dit account is geblokkeerd");
            boolean enabled = user.optBoolean("mfa_enabled"), required = user.optBoolean("mfa_required");
            boolean verified = false;
            if (enabled) {
                String otp = r.optStr("otp");
                if (otp == null) throw err(401, "Verificatiecode vereist voor dit account");
                if (!codeMatches(user.optString("mfa_secret"), otp)) throw err(401, "Onjuiste verificatiecode");
                verified = true;
            }
            String token = s.randomHex(24);
            s.coll("sessions").put(token, obj("user_id", user.getString("id"), "mfa_verified", verified || !required,
                    "created_at", nowIso(), "revoked", false));
            user.put("last_login_at", nowIso());
            return obj("access_token", token, "token_type", "bearer", "user_id", user.getString("id"),
                    "mfa_setup_required", required && !enabled, "mfa_verified", verified);
        });

        // 1.2 who am I
        s.on("GET", "/api/v1/auth/me", r -> me(s, r.user));

        // 1.3 start MFA setup: a pending TOTP secret (the same one until confirmed)
        s.on("POST", "/api/v1/auth/mfa/setup", r -> {
            if (r.user.optBoolean("mfa_enabled")) throw err(409, "Tweestapsverificatie is al ingesteld");
            String secret = r.user.optString("mfa_pending_secret", "");
            if (secret.isEmpty()) { secret = s.randomBase32(20); r.user.put("mfa_pending_secret", secret); }
            String label = "Melvinor:" + r.user.optString("email");
            return obj("secret", secret, "digits", 6, "period", 30, "algorithm", "SHA1",
                    "otpauth_url", "otpauth://totp/" + label + "?secret=" + secret + "&issuer=Melvinor");
        });

        // 1.4 confirm MFA with a code from the pending secret
        s.on("POST", "/api/v1/auth/mfa/confirm", r -> {
            String code = r.str("code");
            if (r.user.optBoolean("mfa_enabled")) return obj("mfa_enabled", true, "confirmed_at", r.user.optString("mfa_confirmed_at"));
            String secret = r.user.optString("mfa_pending_secret", "");
            if (secret.isEmpty()) throw err(409, "Start eerst de instelling van tweestapsverificatie");
            if (!code.matches("\\d{6}") || !codeMatches(secret, code)) throw err(422, "Onjuiste verificatiecode");
            String at = nowIso();
            r.user.put("mfa_enabled", true).put("mfa_required", true).put("mfa_secret", secret).put("mfa_confirmed_at", at).put("updated_at", at);
            r.user.remove("mfa_pending_secret");
            r.session.put("mfa_verified", true);
            return obj("mfa_enabled", true, "confirmed_at", at);
        });

        // 2.1 register this phone; the same device_key answers the same device again
        s.on("POST", "/api/v1/devices/register", r -> {
            String key = r.str("device_key").toLowerCase();
            if (!key.matches("[0-9a-f]{32}")) throw err(422, "device_key moet 32 hexadecimale tekens zijn");
            String employeeId = r.optStr("employee_id");
            if (employeeId != null && !employeeId.equals(r.user.optString("employee_id")) && !s.can(r, "employees.manage")) {
                throw err(403, "Dit toestel kan niet aan een andere medewerker gekoppeld worden");
            }
            if (employeeId != null) s.get("employees", employeeId, "Medewerker niet gevonden");
            for (JSONObject d : s.list("devices")) {
                if (!d.optString("device_key").equals(key)) continue;
                if (!d.optString("user_id").equals(r.userId())) MobileRoutes.handOver(d, r);
                d.put("active", true).put("last_seen_at", nowIso());
                return deviceAnswer(d);
            }
            JSONObject d = obj("id", s.newId("dev"), "user_id", r.userId(), "employee_id", employeeId, "device_key", key,
                    "platform", r.body.optString("platform", "android"), "display_name", r.body.optString("display_name", "Melvinor Android"),
                    "control_token", "ctl-" + s.randomHex(20), "active", true, "last_seen_at", nowIso(), "can_receive_wipe", true,
                    "wipe_requested_at", null, "wipe_acknowledged_at", null, "last_pulled_sequence", 0, "last_applied_sequence", 0,
                    "registered_at", nowIso());
            s.putIn("devices", d);
            return deviceAnswer(d);
        });

        // 2.2 wipe status, authenticated by the device control token only
        s.onPublic("GET", "/api/v1/device-control/status", r -> {
            JSONObject d = controlledDevice(s, r);
            d.put("last_seen_at", nowIso());
            return obj("device_id", d.getString("id"), "wipe_requested", wipePending(d),
                    "wipe_requested_at", d.opt("wipe_requested_at"));
        });

        // 2.3 the phone reports it wiped itself; the control token stops working
        s.onPublic("POST", "/api/v1/device-control/wipe-ack", r -> {
            JSONObject d = controlledDevice(s, r);
            if (!wipePending(d)) throw err(409, "Er staat geen wisverzoek open voor dit toestel");
            String at = nowIso();
            d.put("wipe_acknowledged_at", at).put("active", false).put("control_token_revoked", true);
            return obj("device_id", d.getString("id"), "wipe_acknowledged_at", at);
        });

        // 12.1 update manifest; the APK is served by this stand-in
        s.onPublic("GET", "/api/v1/app/update", r -> {
            JSONObject rel = s.section("app_release");
            String platform = r.q.getOrDefault("platform", "android"), channel = r.q.getOrDefault("channel", "private");
            if (!platform.equals(rel.optString("platform", "android")) || !channel.equals(rel.optString("channel", "private"))) {
                return obj("release", null, "platform", platform, "channel", channel);
            }
            byte[] apk = apk(s, rel);
            int code = rel.getInt("version_code");
            JSONObject release = obj("version_code", code, "version_name", rel.optString("version_name"),
                    "mandatory", rel.optBoolean("mandatory"), "notes", rel.optString("notes"),
                    "url", "http://127.0.0.1:" + s.port() + ApiStub.PREFIX + "/api/v1/app/releases/" + code + "/apk",
                    "sha256", ApiStub.sha256(apk), "size_bytes", apk.length, "published_at", rel.opt("published_at"));
            return obj("release", release, "platform", platform, "channel", channel);
        });
        s.onPublic("GET", "/api/v1/app/releases/{code}/apk", r -> {
            JSONObject rel = s.section("app_release");
            if (!r.p.get("code").equals(String.valueOf(rel.optInt("version_code")))) throw err(404, "Release niet gevonden");
            return new ApiStub.Res(200, "application/vnd.android.package-archive", apk(s, rel));
        });

        // 12.2 contract version
        s.onPublic("GET", "/api/v1/meta/contract", r -> obj("contract_version", s.state().optString("contract_version", "mobile-v1"),
                "api_version", "v1", "server_time", nowIso()));

        // 12.3 absence requests waiting for a decision
        s.on("GET", "/api/v1/absence/inbox", r -> {
            s.requireAny(r, "employees.read", "planning.read");
            int limit = Math.max(1, Math.min(200, parseInt(r.q.get("limit"), 50)));
            JSONArray items = new JSONArray();
            int total = 0;
            for (JSONObject a : s.list("absences")) {
                if (!"pending".equals(a.optString("status"))) continue;
                total++;
                if (items.length() < limit) items.put(PlanningRoutes.absenceJson(s, a));
            }
            return obj("total", total, "items", items);
        });
    }

    /** The /auth/me answer for a user. */
    static JSONObject me(ApiStub s, JSONObject user) throws Exception {
        JSONArray roles = new JSONArray(), codes = new JSONArray();
        for (String code : ApiStub.strings(user.optJSONArray("roles"))) {
            JSONObject role = s.coll("roles").optJSONObject(code);
            if (role == null) continue;
            roles.put(obj("code", code, "name", role.optString("name"), "rights", new JSONArray(ApiStub.strings(role.optJSONArray("permission_codes")))));
            codes.put(code);
        }
        JSONObject emp = s.coll("employees").optJSONObject(user.optString("employee_id"));
        JSONObject employee = emp == null ? null : obj("id", emp.getString("id"), "name", emp.optString("display_name"),
                "display_name", emp.optString("display_name"), "employee_code", emp.optString("employee_code"),
                "vehicle_id", emp.opt("vehicle_id"), "work_suspended", emp.optBoolean("work_suspended"));
        return obj("id", user.getString("id"), "display_name", user.optString("display_name"), "email", user.optString("email"),
                "status", user.optString("status"), "roles", roles, "role_codes", codes,
                "permissions", new JSONArray(s.permissions(user)), "employee", employee, "employee_id", emp == null ? null : emp.getString("id"),
                "mfa_required", user.optBoolean("mfa_required"), "mfa_enabled", user.optBoolean("mfa_enabled"));
    }

    static boolean codeMatches(String secret, String code) {
        if (secret == null || secret.isEmpty() || code == null) return false;
        long now = System.currentTimeMillis();
        for (int step = -1; step <= 1; step++) if (ApiStub.totp(secret, now + step * 30_000L).equals(code.trim())) return true;
        return false;
    }

    static boolean wipePending(JSONObject d) {
        return !d.isNull("wipe_requested_at") && d.has("wipe_requested_at") && (d.isNull("wipe_acknowledged_at") || !d.has("wipe_acknowledged_at"));
    }

    private static JSONObject deviceAnswer(JSONObject d) throws Exception {
        return obj("id", d.getString("id"), "control_token", d.getString("control_token"), "device_key", d.optString("device_key"),
                "display_name", d.optString("display_name"), "employee_id", d.opt("employee_id"), "active", d.optBoolean("active"),
                "registered_at", d.optString("registered_at"));
    }

    private static JSONObject controlledDevice(ApiStub s, ApiStub.Req r) throws Exception {
        String token = r.header("X-Device-Control-Token");
        if (token == null || token.isBlank()) throw err(401, "Toestelsleutel ontbreekt");
        for (JSONObject d : s.list("devices")) {
            if (token.trim().equals(d.optString("control_token")) && !d.optBoolean("control_token_revoked")) return d;
        }
        throw err(401, "Onbekende toestelsleutel");
    }

    /** Deterministic APK-like bytes for the seeded release ("PK" header, then pseudo-random bytes). */
    private static byte[] apk(ApiStub s, JSONObject rel) {
        String key = "apk-" + rel.optInt("version_code");
        // Fills the buffer with pseudo-random bytes seeded by version_code and gives it only the
        // four-byte ZIP local-file signature, so each download has a stable size and sha256 but is
        // not an installable Android package, as a published release would be.
        return s.blobs.computeIfAbsent(key, k -> {
            byte[] b = new byte[Math.max(64, rel.optInt("apk_size_bytes", 4096))];
            new Random(rel.optInt("version_code")).nextBytes(b);
            b[0] = 'P'; b[1] = 'K'; b[2] = 3; b[3] = 4;
            return b;
        });
    }

    static int parseInt(String v, int fallback) {
        try { return v == null ? fallback : Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return fallback; }
    }
}
