/*
 * Stand-in for the Melvinor HTTP API (the server behind /mobile-api) for tests and the local start.
 * Core: HTTP server on 127.0.0.1, routing, bearer-token checks, JSON I/O, Idempotency-Key replay,
 * request log, seed loading (stubs/seed.json) and the helpers the area files (*Routes.java) share.
 * All state lives in one in-memory JSONObject (state()); every handler runs under the stub's lock.
 */
package nl.melvinor.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiStub {
    public static final String PREFIX = "/mobile-api";
    public static final ZoneId ZONE = ZoneId.of("Europe/Amsterdam");

    /** A handler answers a JSONObject (200) or a Res (own status/bytes); it throws ApiError for errors. */
    public interface Handler { Object handle(Req r) throws Exception; }
    /** Work run once per idempotency id. */
    public interface Work { JSONObject get() throws Exception; }

    /** An HTTP error with a JSON object body {"detail": ...}. */
    public static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final JSONObject body;
        ApiError(int status, String detail) { super(detail); this.status = status; this.body = obj("detail", detail); }
    }

    /** A raw answer (status, content type, bytes). */
    public static final class Res {
        final int status; final String type; final byte[] bytes;
        Res(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
        static Res json(int status, JSONObject o) { return new Res(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8)); }
    }

    /** One request as the handlers see it. */
    public static final class Req {
        public String method, path, token;
        public Map<String, String> p = new HashMap<>(), q = new LinkedHashMap<>();
        public Headers headers;
        public byte[] raw;
        public JSONObject body = new JSONObject(), user, session;

        public String header(String name) { return headers.getFirst(name); }
        /** Required non-blank string field of the body (422 when missing). */
        public String str(String key) {
            String v = body.isNull(key) ? "" : body.optString(key, "").trim();
            if (v.isEmpty()) throw err(422, "Veld '" + key + "' ontbreekt");
            return v;
        }
        /** Optional string; null when absent, JSON null or blank. */
        public String optStr(String key) {
            if (body.isNull(key)) return null;
            String v = body.optString(key, "").trim();
            return v.isEmpty() ? null : v;
        }
        /** Required int field (422 when missing or not a number). */
        public int integer(String key) {
            Object v = body.opt(key);
            if (v instanceof Number) return ((Number) v).intValue();
            if (v instanceof String) try { return Integer.parseInt(((String) v).trim()); } catch (NumberFormatException ignored) { }
            throw err(422, "Veld '" + key + "' moet een getal zijn");
        }
        public String userId() throws JSONException { return user.getString("id"); }
    }

    private static final class Route {
        final String method; final Pattern pattern; final List<String> names; final Handler h; final boolean auth;
        Route(String method, Pattern pattern, List<String> names, Handler h, boolean auth) { this.method = method; this.pattern = pattern; this.names = names; this.h = h; this.auth = auth; }
    }

    private final List<Route> routes = new ArrayList<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Stored binary payloads (media bytes, the APK), keyed by id; metadata lives in state. */
    final Map<String, byte[]> blobs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private JSONObject state;
    private HttpServer server;
    private ExecutorService pool;
    private volatile boolean down;

    // ------------------------------------------------------------------ public API

    public static ApiStub start(int port) {
        try {
            ApiStub s = new ApiStub();
            s.state = s.loadSeed(Path.of(System.getProperty("melvinor.stub.seed", "stubs/seed.json")));
            AuthRoutes.register(s);
            MobileRoutes.register(s);
            PlanningRoutes.register(s);
            ProjectRoutes.register(s);
            ConsoleRoutes.register(s);
            UserRoutes.register(s);
            ResourceRoutes.register(s);
            LeadRoutes.register(s);
            InvoiceRoutes.register(s);
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.pool = Executors.newFixedThreadPool(8);
            s.server.setExecutor(s.pool);
            s.server.createContext("/", s::serve);
            s.server.start();
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Stand-in kon niet starten: " + e.getMessage(), e);
        }
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + PREFIX; }
    public void stop() { server.stop(0); pool.shutdownNow(); }
    public JSONObject state() { return state; }
    public List<String> requests() { synchronized (log) { return new ArrayList<>(log); } }
    public void setDown(boolean down) { this.down = down; }

    /** Marks a device for wiping; delivered through /device-control/status. */
    public synchronized void requestWipe(String deviceId) {
        try {
            JSONObject d = get("devices", deviceId, "Toestel niet gevonden");
            d.put("wipe_requested_at", nowIso()).put("wipe_acknowledged_at", JSONObject.NULL);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public static void main(String[] args) throws Exception {
        ApiStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    /** RFC 6238 TOTP: 6 digits, 30 s steps, HMAC-SHA1. */
    public static String totp(String base32Secret, long epochMillis) {
        try {
            byte[] key = base32(base32Secret);
            long counter = Math.floorDiv(epochMillis / 1000L, 30L);
            byte[] msg = new byte[8];
            for (int i = 7; i >= 0; i--) { msg[i] = (byte) (counter & 0xff); counter >>= 8; }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] h = mac.doFinal(msg);
            int o = h[h.length - 1] & 0x0f;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ routing

    /** Registers a route that needs a valid bearer token. Pattern segments like {id} become r.p.get("id"). */
    void on(String method, String pattern, Handler h) { add(method, pattern, h, true); }
    /** Registers a route without bearer-token check. */
    void onPublic(String method, String pattern, Handler h) { add(method, pattern, h, false); }

    private void add(String method, String pattern, Handler h, boolean auth) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{([a-zA-Z_]+)}").matcher(pattern);
        StringBuilder re = new StringBuilder();
        int last = 0;
        while (m.find()) {
            re.append(Pattern.quote(pattern.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        re.append(Pattern.quote(pattern.substring(last)));
        routes.add(new Route(method, Pattern.compile(re.toString()), names, h, auth));
    }

    private void serve(HttpExchange ex) {
        Res res;
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            log.add(ex.getRequestMethod() + " " + rawPath + (rawQuery == null ? "" : "?" + rawQuery));
            byte[] raw = readAll(ex.getRequestBody());
            if (down) {
                res = Res.json(503, obj("detail", "Server tijdelijk niet bereikbaar"));
            } else {
                synchronized (this) { res = dispatch(ex, rawPath, rawQuery, raw); }
            }
        } catch (ApiError e) {
            res = Res.json(e.status, e.body);
        } catch (Exception e) {
            res = Res.json(500, obj("detail", "Interne fout: " + e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.status, res.bytes.length == 0 ? -1 : res.bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(res.bytes); }
        } catch (IOException ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private Res dispatch(HttpExchange ex, String rawPath, String rawQuery, byte[] raw) throws Exception {
        if (!rawPath.startsWith(PREFIX + "/")) throw err(404, "Onbekend pad: " + rawPath);
        String path = rawPath.substring(PREFIX.length());
        String method = ex.getRequestMethod().toUpperCase();
        boolean pathKnown = false;
        for (Route rt : routes) {
            Matcher m = rt.pattern.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!rt.method.equals(method)) continue;
            Req r = new Req();
            r.method = method; r.path = path; r.headers = ex.getRequestHeaders(); r.raw = raw;
            for (int i = 0; i < rt.names.size(); i++) r.p.put(rt.names.get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                r.q.put(k, v);
            }
            String ctype = String.valueOf(r.header("Content-Type")).toLowerCase();
            if (raw.length > 0 && !ctype.startsWith("multipart/")) {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) {
                    try { r.body = new JSONObject(text); } catch (JSONException e) { throw err(400, "Ongeldige JSON: verwacht een object"); }
                }
            }
            if (rt.auth) authenticate(r);
            return withIdempotency(r, rt.h);
        }
        if (pathKnown) throw err(405, "Methode " + method + " niet toegestaan op " + path);
        throw err(404, "Onbekend pad: " + path);
    }

    private void authenticate(Req r) throws JSONException {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) throw err(401, "Niet ingelogd: token ontbreekt");
        r.token = auth.substring(7).trim();
        JSONObject session = coll("sessions").optJSONObject(r.token);
        if (session == null || session.optBoolean("revoked")) throw err(401, "Sessie verlopen of onbekend token");
        JSONObject user = coll("users").optJSONObject(session.getString("user_id"));
        if (user == null || !"active".equals(user.optString("status"))) throw err(401, "Account is niet actief");
        r.session = session; r.user = user;
        if (!session.optBoolean("mfa_verified", true) && !r.path.startsWith("/api/v1/auth/")) {
            throw err(403, "Stel eerst tweestapsverificatie in");
        }
    }

    /** A non-GET request with an Idempotency-Key answers its first answer again on replay. */
    private Res withIdempotency(Req r, Handler h) throws Exception {
        String key = r.header("Idempotency-Key");
        if (key == null || key.isBlank() || r.method.equals("GET")) return toRes(h.handle(r));
        String scope = (r.user == null ? "-" : r.userId()) + " " + r.method + " " + r.path + " " + key.trim();
        JSONObject store = coll("idempotency");
        JSONObject prior = store.optJSONObject(scope);
        if (prior != null) return Res.json(prior.getInt("status"), prior.getJSONObject("body"));
        Res res = toRes(h.handle(r));
        if (res.status >= 200 && res.status < 300 && res.type.startsWith("application/json")) {
            store.put(scope, obj("status", res.status, "body", new JSONObject(new String(res.bytes, StandardCharsets.UTF_8)), "at", nowIso()));
        }
        return res;
    }

    private static Res toRes(Object o) {
        if (o instanceof Res) return (Res) o;
        if (o instanceof JSONObject) return Res.json(200, (JSONObject) o);
        throw new IllegalStateException("handler answered " + o);
    }

    // ------------------------------------------------------------------ helpers for the area files

    static ApiError err(int status, String detail) { return new ApiError(status, detail); }

    /** Builds a JSONObject from key/value pairs; a Java null becomes JSON null. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }

    /** Leaves out the keys whose value is JSON null: the app shows its own fallback for an absent key. */
    static JSONObject withoutNulls(JSONObject o) {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        for (String k : keys) if (o.isNull(k)) o.remove(k);
        return o;
    }

    static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        for (Object i : items) a.put(i);
        return a;
    }

    /** Deep copy of a JSON object. */
    static JSONObject copy(JSONObject o) {
        try { return new JSONObject(o.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** A top-level collection of state (objects keyed by id); created when missing. */
    JSONObject coll(String name) throws JSONException {
        JSONObject c = state.optJSONObject(name);
        if (c == null) { c = new JSONObject(); state.put(name, c); }
        return c;
    }

    /** A top-level object of state (policies, settings); created when missing. */
    JSONObject section(String name) throws JSONException { return coll(name); }

    List<JSONObject> list(String name) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONObject c = coll(name);
        for (Iterator<String> it = c.keys(); it.hasNext(); ) out.add(c.getJSONObject(it.next()));
        return out;
    }

    JSONObject get(String coll, String id, String notFound) throws JSONException {
        JSONObject o = id == null ? null : coll(coll).optJSONObject(id);
        if (o == null) throw err(404, notFound);
        return o;
    }

    /** Stores obj under obj.id in the collection. */
    JSONObject putIn(String coll, JSONObject o) throws JSONException { coll(coll).put(o.getString("id"), o); return o; }

    String newId(String prefix) throws JSONException {
        JSONObject counters = coll("counters");
        int n = counters.optInt(prefix, 100) + 1;
        counters.put(prefix, n);
        return prefix + "-" + n;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    String randomBase32(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        String alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte x : b) {
            buffer = (buffer << 8) | (x & 0xff); bits += 8;
            while (bits >= 5) { sb.append(alpha.charAt((buffer >> (bits - 5)) & 31)); bits -= 5; }
        }
        if (bits > 0) sb.append(alpha.charAt((buffer << (5 - bits)) & 31));
        return sb.toString();
    }

    static String nowIso() { return iso(OffsetDateTime.now(ZONE)); }
    /** yyyy-MM-ddTHH:mm:ss+01:00 in Europe/Amsterdam. */
    static String iso(OffsetDateTime t) { return t.atZoneSameInstant(ZONE).format(ISO); }
    static LocalDate today() { return LocalDate.now(ZONE); }

    /** Parses an ISO instant or offset date-time (422 when unreadable). */
    static OffsetDateTime time(String iso, String field) {
        try { return OffsetDateTime.parse(iso); } catch (Exception e) {
            try { return java.time.Instant.parse(iso).atZone(ZONE).toOffsetDateTime(); } catch (Exception e2) {
                throw err(422, "Veld '" + field + "' is geen geldige tijd");
            }
        }
    }

    static LocalDate date(String s, String field) {
        try { return LocalDate.parse(s); } catch (Exception e) { throw err(422, "Veld '" + field + "' is geen geldige datum"); }
    }

    /** Permission codes of a user: the union of its roles' permission_codes. */
    List<String> permissions(JSONObject user) throws JSONException {
        List<String> out = new ArrayList<>();
        JSONArray roles = user.optJSONArray("roles");
        for (int i = 0; roles != null && i < roles.length(); i++) {
            JSONObject role = coll("roles").optJSONObject(roles.optString(i));
            JSONArray perms = role == null ? null : role.optJSONArray("permission_codes");
            for (int j = 0; perms != null && j < perms.length(); j++) if (!out.contains(perms.optString(j))) out.add(perms.optString(j));
        }
        return out;
    }

    boolean can(Req r, String permission) throws JSONException { return permissions(r.user).contains(permission); }

    void require(Req r, String permission) throws JSONException {
        if (!can(r, permission)) throw err(403, "Geen toegang: recht '" + permission + "' ontbreekt");
    }

    void requireAny(Req r, String... permissions) throws JSONException {
        for (String p : permissions) if (can(r, p)) return;
        throw err(403, "Geen toegang voor deze gebruiker");
    }

    /** 409 unless expected equals the object's version; on success the version is raised. */
    static void checkVersion(JSONObject o, int expected) throws JSONException {
        int current = o.optInt("version", 1);
        if (expected != current) throw err(409, "Gegevens zijn gewijzigd door een andere gebruiker (versie " + current + ", verwacht " + expected + ")");
        o.put("version", current + 1);
    }

    /** Answers the first answer again for a body-level idempotency id (client_event_id, request_id ...). */
    JSONObject once(String scope, String id, Work work) throws Exception {
        if (id == null || id.isBlank()) return work.get();
        JSONObject store = coll("idempotency");
        String key = scope + " " + id;
        JSONObject prior = store.optJSONObject(key);
        if (prior != null) return copy(prior.getJSONObject("body"));
        JSONObject answer = work.get();
        store.put(key, obj("status", 200, "body", copy(answer), "at", nowIso()));
        return answer;
    }

    /** Appends to the sync change log with a growing sequence; answers the sequence. */
    long change(String entityType, String operation, JSONObject payload) throws JSONException {
        return change(entityType, operation, payload, null);
    }

    /** As change(), visible in /sync/changes only to the given employees (null or empty = everyone). */
    long change(String entityType, String operation, JSONObject payload, JSONArray employeeIds) throws JSONException {
        long seq = state.optLong("sequence", 0) + 1;
        state.put("sequence", seq);
        JSONArray log = state.optJSONArray("changes");
        if (log == null) { log = new JSONArray(); state.put("changes", log); }
        log.put(obj("sequence", seq, "entity_type", entityType, "operation", operation, "payload", payload, "created_at", nowIso(),
                "employee_ids", employeeIds == null ? new JSONArray() : new JSONArray(strings(employeeIds))));
        return seq;
    }

    static String sha256(byte[] data) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(data)); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hashPassword(String salt, String password) {
        return sha256((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    static boolean passwordMatches(JSONObject user, String password) {
        return password != null && hashPassword(user.optString("password_salt"), password).equals(user.optString("password_hash"));
    }

    void setPassword(JSONObject user, String password) throws JSONException {
        String salt = randomHex(8);
        user.put("password_salt", salt).put("password_hash", hashPassword(salt, password));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static byte[] base32(String s) {
        String alpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        String clean = s.replace("=", "").replace(" ", "").toUpperCase();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : clean.toCharArray()) {
            int v = alpha.indexOf(c);
            if (v < 0) throw new IllegalArgumentException("geen base32: " + c);
            buffer = (buffer << 5) | v; bits += 5;
            if (bits >= 8) { out.write((buffer >> (bits - 8)) & 0xff); bits -= 8; }
        }
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (in) { return in.readAllBytes(); }
    }

    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (!a.isNull(i)) out.add(a.optString(i));
        return out;
    }

    // ------------------------------------------------------------------ seed

    private static final Pattern TODAY = Pattern.compile("@today([+-]\\d+)?(?: (\\d{2}:\\d{2}))?");
    private static final Pattern NOW = Pattern.compile("@now(?:([+-]\\d+)([mhd]))?");

    /**
     * Reads the seed: "@today", "@today+1", "@today 08:00" (Europe/Amsterdam) and "@now", "@now-90m"
     * are resolved; top-level arrays of objects with "id" become id-keyed collections; plain
     * passwords become salted hashes; media "content_base64" moves into the blob store.
     */
    private JSONObject loadSeed(Path file) throws IOException, JSONException {
        JSONObject seed;
        try { seed = new JSONObject(Files.readString(file, StandardCharsets.UTF_8)); } catch (JSONException e) { throw new IOException("seed " + file + ": " + e.getMessage(), e); }
        seed = (JSONObject) resolve(seed);
        JSONObject st = new JSONObject();
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = seed.get(k);
            if (v instanceof JSONArray && isIdList((JSONArray) v)) {
                JSONObject c = new JSONObject();
                for (JSONObject o : objects((JSONArray) v)) c.put(o.getString("id"), o);
                st.put(k, c);
            } else st.put(k, v);
        }
        this.state = st;
        for (JSONObject u : list("users")) {
            if (u.has("password")) { setPassword(u, u.getString("password")); u.remove("password"); }
        }
        for (JSONObject m : list("media")) {
            if (m.has("content_base64")) {
                byte[] bytes = java.util.Base64.getDecoder().decode(m.getString("content_base64"));
                m.remove("content_base64");
                blobs.put(m.getString("id"), bytes);
                m.put("sha256", sha256(bytes)).put("size_bytes", bytes.length);
            }
        }
        coll("sessions"); coll("idempotency"); coll("devices");
        if (!st.has("sequence")) st.put("sequence", 0);
        return st;
    }

    private static boolean isIdList(JSONArray a) {
        if (a.length() == 0) return false;
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o == null || !o.has("id")) return false; }
        return true;
    }

    private static Object resolve(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v, out = new JSONObject();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); out.put(k, resolve(o.get(k))); }
            return out;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v, out = new JSONArray();
            for (int i = 0; i < a.length(); i++) out.put(resolve(a.get(i)));
            return out;
        }
        if (v instanceof String) {
            String s = (String) v;
            Matcher m = TODAY.matcher(s);
            if (m.matches()) {
                LocalDate d = today().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
                if (m.group(2) == null) return d.toString();
                return iso(ZonedDateTime.of(d, LocalTime.parse(m.group(2)), ZONE).toOffsetDateTime());
            }
            m = NOW.matcher(s);
            if (m.matches()) {
                OffsetDateTime t = OffsetDateTime.now(ZONE).truncatedTo(ChronoUnit.SECONDS);
                if (m.group(1) != null) {
                    long n = Long.parseLong(m.group(1));
                    t = t.plus(Duration.of(n, "m".equals(m.group(2)) ? ChronoUnit.MINUTES : "h".equals(m.group(2)) ? ChronoUnit.HOURS : ChronoUnit.DAYS));
                }
                return iso(t);
            }
        }
        return v;
    }

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
}
