/*
 * Stand-in for the Melvinor HTTP API: office console (API.md section 7) - bootstrap, module lists
 * (projects, aftercare, finance, reports, employees, inventory, routes), route-day register, the paged
 * and filtered record browser (leads / planning / projects / employees, lead statistics, website pages) with the record of a kind, live
 * locations and availability.
 */
package nl.melvinor.stub;

import static nl.melvinor.stub.ApiStub.err;
import static nl.melvinor.stub.ApiStub.nowIso;
import static nl.melvinor.stub.ApiStub.obj;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.TextStyle;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConsoleRoutes {
    private ConsoleRoutes() { }

    static final Set<String> SORTS = Set.of("newest", "oldest", "capitals", "province", "city", "category", "service", "status", "customer");
    static final Set<String> CAPITALS = Set.of("Amsterdam", "Den Haag", "Utrecht", "Rotterdam", "Haarlem", "Zwolle", "Arnhem", "Groningen",
            "Leeuwarden", "Assen", "Lelystad", "'s-Hertogenbosch", "Maastricht", "Middelburg");

    static void register(ApiStub s) {
        s.on("GET", "/api/v1/console/bootstrap", r -> {
            JSONArray modules = new JSONArray();
            if (s.can(r, "projects.read")) modules.put("projects").put("aftercare");
            if (s.can(r, "finance.read")) modules.put("finance");
            if (s.can(r, "planning.read")) modules.put("planning").put("routes");
            if (s.can(r, "employees.read")) modules.put("employees");
            if (s.can(r, "inventory.read")) modules.put("inventory");
            if (s.can(r, "leads.read")) modules.put("leads");
            if (s.can(r, "users.manage")) modules.put("users");
            // the day's overview: today's route days, their stops and the open incidents
            List<JSONObject> routes = PlanningRoutes.todaysRoutes(s);
            int running = 0, stops = 0, incidents = 0;
            for (JSONObject rd : routes) {
                if ("in_progress".equals(rd.optString("status"))) running++;
                stops += MobileRoutes.stopsOf(s, rd.getString("id")).size();
            }
            for (JSONObject i : s.list("incidents")) if ("open".equals(i.optString("status"))) incidents++;
            JSONObject today = obj("service_date", ApiStub.today().toString(), "route_count", routes.size(), "routes_in_progress", running,
                    "appointment_count", stops, "open_incidents", incidents);
            return obj("me", AuthRoutes.me(s, r.user), "modules", modules, "today", today, "server_time", nowIso(), "contract_version", s.state().optString("contract_version"));
        });

        s.on("GET", "/api/v1/console/module/projects", r -> {
            // Office roles see every project; a technician only the projects he has access to.
            if (r.user.optString("employee_id", "").isEmpty()) s.requireAny(r, "projects.read", "planning.read");
            JSONArray items = new JSONArray();
            for (JSONObject p : s.list("projects")) if (canSee(s, r, p.getString("id"))) items.put(obj("id", p.getString("id"), "project_number", p.opt("project_number"), "title", p.opt("title"),
                    "customer_name", p.opt("customer_name"), "city", p.opt("city"), "status", p.opt("status"), "created_at", p.opt("created_at")));
            return obj("items", items, "total", items.length());
        });

        s.on("GET", "/api/v1/console/module/aftercare", r -> {
            s.requireAny(r, "projects.read", "planning.read");
            JSONArray items = new JSONArray();
            for (JSONObject p : s.list("projects")) {
                JSONObject c = p.optJSONObject("aftercare");
                if (c == null || !c.optBoolean("required") || c.optBoolean("resolved")) continue;
                items.put(obj("id", p.getString("id"), "project_id", p.getString("id"), "project_number", p.opt("project_number"), "title", p.opt("title"),
                        "customer_name", p.opt("customer_name"), "customer_phone", p.opt("customer_phone"), "city", p.opt("city"), "notes", c.opt("notes")));
            }
            return obj("items", items, "total", items.length());
        });

        s.on("GET", "/api/v1/console/module/finance", r -> {
            s.require(r, "finance.read");
            JSONArray items = new JSONArray();
            for (JSONObject inv : s.list("invoice_drafts")) items.put(InvoiceRoutes.invoiceRow(s, inv));
            return obj("items", items, "total", items.length());
        });

        s.on("GET", "/api/v1/console/module/reports", r -> {
            s.requireAny(r, "finance.read", "projects.read");
            Map<String, Integer> services = new LinkedHashMap<>(), statuses = new LinkedHashMap<>();
            for (JSONObject p : s.list("projects")) {
                services.merge(p.optString("service", "overig"), 1, Integer::sum);
                statuses.merge(p.optString("status", "onbekend"), 1, Integer::sum);
            }
            JSONArray sv = new JSONArray(), st = new JSONArray();
            services.forEach((k, v) -> sv.put(obj("service", k, "count", v)));
            statuses.forEach((k, v) -> st.put(obj("status", k, "count", v)));
            return obj("services", sv, "statuses", st, "generated_at", nowIso());
        });

        s.on("GET", "/api/v1/console/module/employees", r -> {
            s.require(r, "employees.read");
            JSONArray items = new JSONArray();
            for (JSONObject e : s.list("employees")) {
                JSONObject v = s.coll("vehicles").optJSONObject(e.optString("vehicle_id"));
                items.put(obj("id", e.getString("id"), "display_name", e.optString("display_name"), "employee_code", e.optString("employee_code"),
                        "active", e.optBoolean("active"), "work_suspended", e.optBoolean("work_suspended"), "user_id", e.opt("user_id"),
                        "phone", e.opt("phone"), "vehicle_id", e.opt("vehicle_id"), "vehicle_code", v == null ? null : v.optString("code")));
            }
            return obj("items", items, "total", items.length());
        });

        s.on("GET", "/api/v1/console/module/inventory", r -> {
            s.require(r, "inventory.read");
            JSONArray items = new JSONArray();
            for (JSONObject it : s.list("inventory_items")) {
                double total = 0, reserved = 0;
                for (JSONObject b : s.list("inventory_balances")) if (it.getString("id").equals(b.optString("item_id"))) {
                    total += Double.parseDouble(b.optString("quantity", "0")); reserved += Double.parseDouble(b.optString("reserved", "0"));
                }
                items.put(obj("id", it.getString("id"), "sku", it.optString("sku"), "name", it.optString("name"), "unit", it.optString("unit"),
                        "quantity", ResourceRoutes.dec(total), "reserved", ResourceRoutes.dec(reserved), "free_quantity", ResourceRoutes.dec(total - reserved),
                        "reorder_point", it.optString("reorder_point"), "below_reorder_point", total - reserved < Double.parseDouble(it.optString("reorder_point", "0"))));
            }
            return obj("items", items, "total", items.length());
        });

        s.on("GET", "/api/v1/console/module/routes", r -> {
            s.require(r, "planning.read");
            JSONArray items = new JSONArray();
            for (JSONObject rd : s.list("route_days")) {
                JSONObject row = MobileRoutes.routeJson(s, rd);
                List<JSONObject> stops = MobileRoutes.stopsOf(s, rd.getString("id"));
                int done = 0;
                for (JSONObject a : stops) if ("completed".equals(a.optString("status"))) done++;
                row.put("stop_count", stops.size()).put("completed_count", done);
                items.put(row);
            }
            return obj("items", items, "total", items.length());
        });

        s.on("GET", "/api/v1/console/route-days/{id}", r -> {
            s.require(r, "planning.read");
            JSONObject rd = s.get("route_days", r.p.get("id"), "Routedag niet gevonden");
            JSONArray stops = new JSONArray();
            for (JSONObject a : MobileRoutes.stopsOf(s, rd.getString("id"))) {
                JSONObject p = s.coll("projects").optJSONObject(a.optString("project_id"));
                if (p == null) p = new JSONObject();
                stops.put(obj("stop_order", a.optInt("stop_order"), "project_number", p.opt("project_number"), "pinned", a.optBoolean("pinned"),
                        "title", p.opt("title"), "city", p.opt("city"), "postal_code", p.opt("postal_code"), "starts_at", a.opt("starts_at"),
                        "ends_at", a.opt("ends_at"), "appointment_status", a.optString("status"), "customer_confirmed", a.optBoolean("customer_confirmed"),
                        "manual_locked", a.optBoolean("manual_locked"), "appointment_id", a.getString("id"), "project_id", a.optString("project_id"),
                        "appointment_version", a.optInt("version", 1)));
            }
            return obj("route", MobileRoutes.routeJson(s, rd), "stops", stops);
        });

        // 7.10 record browser
        s.on("GET", "/api/v1/console/browse/{kind}", r -> browse(s, r));
        // the record of a kind, as its browse row; a project also carries its appointments
        s.on("GET", "/api/v1/console/browse/{kind}/{id}", r -> {
            for (JSONObject row : rows(s, r, r.p.get("kind"))) {
                if (!row.getString("id").equals(r.p.get("id"))) continue;
                row.remove("_attention");
                if (r.p.get("kind").equals("projects")) {
                    JSONArray appointments = new JSONArray();
                    for (JSONObject a : ProjectRoutes.appointmentsOf(s, row.getString("id"))) appointments.put(ProjectRoutes.appointmentJson(s, a));
                    row.put("appointments", appointments);
                }
                return row;
            }
            throw err(404, "Record niet gevonden");
        });

        s.on("GET", "/api/v1/console/live-locations", r -> {
            s.requireAny(r, "planning.read", "employees.read");
            JSONArray items = new JSONArray();
            for (JSONObject e : s.list("employees")) if (e.optBoolean("active")) items.put(PlanningRoutes.person(s, e));
            return obj("items", items, "generated_at", nowIso());
        });

        s.on("GET", "/api/v1/console/availability", r -> {
            s.requireAny(r, "planning.read", "employees.read");
            int limit = Math.max(1, Math.min(1000, AuthRoutes.parseInt(r.q.get("limit"), 500)));
            JSONArray items = new JSONArray();
            for (JSONObject e : s.list("employees")) {
                if (items.length() >= limit) break;
                JSONArray abs = new JSONArray();
                for (JSONObject a : s.list("absences")) if (e.getString("id").equals(a.optString("employee_id"))) abs.put(ApiStub.copy(a));
                items.put(obj("employee_id", e.getString("id"), "display_name", e.optString("display_name"), "active", e.optBoolean("active"),
                        "work_suspended", e.optBoolean("work_suspended"), "workweek", e.optJSONArray("workweek") == null ? new JSONArray() : e.optJSONArray("workweek"),
                        "absences", abs, "available_today", e.optBoolean("active") && !e.optBoolean("work_suspended") && !ProjectRoutes.absent(s, e.getString("id"), ApiStub.today())));
            }
            return obj("items", items);
        });
    }

    private static JSONObject browse(ApiStub s, ApiStub.Req r) throws Exception {
        String kind = r.p.get("kind");
        Map<String, String> q = r.q;
        List<JSONObject> rows = rows(s, r, kind);
        int page = AuthRoutes.parseInt(q.get("page"), 1), size = AuthRoutes.parseInt(q.get("page_size"), 25);
        if (page < 1 || size < 1 || size > 100) throw err(422, "Controleer filters: pagina of paginagrootte ongeldig");
        String sort = q.getOrDefault("sort", "newest"), attention = q.getOrDefault("attention", "").isEmpty() ? "all" : q.get("attention");
        if (!SORTS.contains(sort)) throw err(422, "Controleer filters: onbekende sortering " + sort);
        Set<String> att = kind.equals("leads") ? Set.of("all", "new", "open", "mail_failed", "media_failed", "unclassified")
                : kind.equals("planning") ? Set.of("all", "active", "unassigned", "confirmed", "overdue")
                : kind.equals("employees") ? Set.of("all", "active", "inactive")
                : Set.of("all", "active", "unassigned", "confirmed", "unplanned");
        if (!att.contains(attention)) throw err(422, "Controleer filters: onbekende aandacht " + attention);
        LocalDate startsOn = q.containsKey("starts_on") ? ApiStub.date(q.get("starts_on"), "starts_on") : null;
        LocalDate endsOn = q.containsKey("ends_on") ? ApiStub.date(q.get("ends_on"), "ends_on") : null;

        // filters
        String text = q.getOrDefault("q", "").trim().toLowerCase();
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject row : rows) {
            if (!attention.equals("all") && !matchesAttention(kind, attention, row)) continue;
            if (!text.isEmpty() && !row.toString().toLowerCase().contains(text)) continue;
            boolean ok = true;
            for (String f : new String[]{"status", "city", "province", "category", "service", "source", "employee_id"}) {
                if (q.containsKey(f) && !q.get(f).isEmpty() && !q.get(f).equals(row.optString(f))) ok = false;
            }
            if ("true".equals(q.get("capitals_only")) && !CAPITALS.contains(row.optString("city"))) ok = false;
            String day = row.optString("event_at", "");
            if (startsOn != null && (day.length() < 10 || LocalDate.parse(day.substring(0, 10)).isBefore(startsOn))) ok = false;
            if (endsOn != null && (day.length() < 10 || LocalDate.parse(day.substring(0, 10)).isAfter(endsOn))) ok = false;
            if (ok) hits.add(row);
        }
        Comparator<JSONObject> cmp;
        switch (sort) {
            case "oldest": cmp = Comparator.comparing(o -> o.optString("event_at")); break;
            case "capitals": cmp = Comparator.<JSONObject, Boolean>comparing(o -> !CAPITALS.contains(o.optString("city"))).thenComparing(o -> o.optString("city")); break;
            case "customer": cmp = Comparator.comparing(o -> o.optString("name")); break;
            case "newest": cmp = Comparator.<JSONObject, String>comparing(o -> o.optString("event_at")).reversed(); break;
            default: cmp = Comparator.comparing(o -> o.optString(sort));
        }
        hits.sort(cmp);

        // facets over the attention-independent rows
        JSONObject facets = new JSONObject();
        for (String f : new String[]{"status", "province", "city", "category", "service", "source"}) facets.put(f, facet(rows, f, f));
        facets.put("employee", facet(rows, "employee_id", "employee_names"));
        facets.put("attention", facet(rows, "_attention", "_attention"));

        int total = hits.size(), pages = Math.max(1, (total + size - 1) / size);
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(total, page * size); i++) {
            JSONObject row = hits.get(i);
            row.remove("_attention");
            items.put(row);
        }
        return obj("items", items, "facets", facets, "total_items", total, "total_pages", pages, "page", page, "page_size", size,
                "has_previous", page > 1, "has_next", page < pages);
    }

    /** The unfiltered rows of a kind (with their "_attention"), after its read right is checked. */
    private static List<JSONObject> rows(ApiStub s, ApiStub.Req r, String kind) throws Exception {
        switch (kind) {
            case "leads": s.require(r, "leads.read"); break;
            case "planning": s.require(r, "planning.read"); break;
            case "projects": s.requireAny(r, "projects.read", "planning.read"); break;
            case "employees": s.require(r, "employees.read"); break;
            case "statistics": s.require(r, "leads.read"); return leadStatistics(s);
            case "website": s.require(r, "website.read"); break;
            default: throw err(404, "Onbekende lijst: " + kind);
        }
        List<JSONObject> rows = new ArrayList<>();
        if (kind.equals("website")) {
            // the site's pages with their texts and photos
            for (JSONObject p : s.list("website_pages")) {
                int texts = p.optJSONArray("texts") == null ? 0 : p.optJSONArray("texts").length(), photos = p.optJSONArray("photos") == null ? 0 : p.optJSONArray("photos").length();
                JSONObject row = ApiStub.copy(p);
                rows.add(row.put("name", p.optString("title")).put("event_at", p.opt("updated_at"))
                        .put("service", p.optString("path") + " · " + texts + (texts == 1 ? " tekst" : " teksten") + " · " + photos + (photos == 1 ? " foto" : " foto's")));
            }
        } else if (kind.equals("employees")) {
            for (JSONObject e : s.list("employees")) {
                rows.add(obj("id", e.getString("id"), "name", e.optString("display_name"), "employee_code", e.optString("employee_code"),
                        "phone", e.opt("phone"), "status", e.optBoolean("active") ? "active" : "inactive", "event_at", null,
                        "_attention", e.optBoolean("active") ? "active" : "inactive"));
            }
        } else if (kind.equals("leads")) {
            for (JSONObject l : s.list("leads")) {
                JSONObject resp = l.optJSONObject("responsibility");
                rows.add(obj("id", l.getString("id"), "project_id", null, "project_number", null, "name", l.optString("name"), "title", l.optString("name"),
                        "service", l.opt("service"), "category", l.opt("category"), "postal_code", l.opt("postal_code"), "city", l.opt("city"),
                        "province", l.opt("province"), "source", l.opt("source"), "event_at", l.opt("event_at"), "status", l.opt("status"),
                        "employee_id", resp == null ? null : resp.opt("employee_id"), "employee_names", resp == null || resp.isNull("employee_name") ? "" : resp.optString("employee_name"),
                        "customer_confirmed", false, "notification_status", l.opt("notification_status"),
                        "_attention", l.optString("status").equals("new") ? "new" : "failed".equals(l.optString("notification_status")) ? "mail_failed" : "open"));
            }
        } else if (kind.equals("planning")) {
            for (JSONObject a : s.list("appointments")) {
                JSONObject p = s.coll("projects").optJSONObject(a.optString("project_id"));
                if (p == null) continue;
                JSONObject row = row(s, p);
                List<String> ids = ApiStub.strings(a.optJSONArray("employee_ids"));
                row.put("id", a.getString("id")).put("event_at", a.opt("starts_at")).put("status", a.optString("status"))
                   .put("employee_id", ids.isEmpty() ? JSONObject.NULL : ids.get(0)).put("employee_names", names(s, ids))
                   .put("customer_confirmed", a.optBoolean("customer_confirmed")).put("appointment_version", a.optInt("version", 1));
                boolean over = OffsetDateTime.parse(a.getString("ends_at")).isBefore(OffsetDateTime.now(ApiStub.ZONE)) && !Set.of("completed", "cancelled").contains(a.optString("status"));
                row.put("_attention", ids.isEmpty() ? "unassigned" : over ? "overdue" : a.optBoolean("customer_confirmed") ? "confirmed" : "active");
                rows.add(row);
            }
        } else {
            for (JSONObject p : s.list("projects")) {
                JSONObject row = row(s, p);
                List<String> ids = new ArrayList<>();
                boolean confirmed = false, planned = false;
                for (JSONObject a : ProjectRoutes.appointmentsOf(s, p.getString("id"))) {
                    if ("cancelled".equals(a.optString("status"))) continue;
                    planned = true;
                    confirmed |= a.optBoolean("customer_confirmed");
                    for (String id : ApiStub.strings(a.optJSONArray("employee_ids"))) if (!ids.contains(id)) ids.add(id);
                }
                row.put("employee_id", ids.isEmpty() ? JSONObject.NULL : ids.get(0)).put("employee_names", names(s, ids)).put("customer_confirmed", confirmed)
                   .put("already_planned", planned);
                row.put("_attention", !planned ? "unplanned" : ids.isEmpty() ? "unassigned" : confirmed ? "confirmed" : "active");
                rows.add(row);
            }
        }
        return rows;
    }

    /** Leads counted per week, month, quarter and year that holds any; the running period is active, earlier ones closed. */
    private static List<JSONObject> leadStatistics(ApiStub s) throws Exception {
        Map<String, JSONObject> periods = new LinkedHashMap<>();
        LocalDate today = ApiStub.today();
        for (JSONObject l : s.list("leads")) {
            LocalDate d = OffsetDateTime.parse(l.getString("event_at")).atZoneSameInstant(ApiStub.ZONE).toLocalDate();
            LocalDate[] from = {d.with(DayOfWeek.MONDAY), d.withDayOfMonth(1), d.withDayOfMonth(1).withMonth((d.getMonthValue() - 1) / 3 * 3 + 1), d.withDayOfYear(1)};
            LocalDate[] until = {from[0].plusWeeks(1), from[1].plusMonths(1), from[2].plusMonths(3), from[3].plusYears(1)};
            String[] units = {"week", "month", "quarter", "year"};
            String[] labels = {"Week " + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) + " " + d.get(IsoFields.WEEK_BASED_YEAR),
                    d.getMonth().getDisplayName(TextStyle.FULL, Locale.forLanguageTag("nl")) + " " + d.getYear(),
                    "Kwartaal " + ((d.getMonthValue() - 1) / 3 + 1) + " " + d.getYear(), "Jaar " + d.getYear()};
            for (int i = 0; i < units.length; i++) {
                JSONObject row = periods.get(units[i] + "-" + from[i]);
                if (row == null) {
                    row = obj("id", units[i] + "-" + from[i], "period", units[i], "label", labels[i], "starts_on", from[i].toString(), "ends_on", until[i].minusDays(1).toString(),
                            "event_at", ApiStub.iso(from[i].atStartOfDay(ApiStub.ZONE).toOffsetDateTime()),
                            "status", today.isBefore(until[i]) && !today.isBefore(from[i]) ? "active" : "closed", "count", 0, "per_service", new JSONObject());
                    periods.put(row.getString("id"), row);
                }
                JSONObject per = row.getJSONObject("per_service");
                per.put(l.optString("service", "overig"), per.optInt(l.optString("service", "overig")) + 1);
                row.put("count", row.getInt("count") + 1);
            }
        }
        List<JSONObject> rows = new ArrayList<>(periods.values());
        for (JSONObject row : rows) {
            List<String> parts = new ArrayList<>();
            JSONObject per = row.getJSONObject("per_service");
            for (java.util.Iterator<String> it = per.keys(); it.hasNext(); ) { String k = it.next(); parts.add(k + " " + per.getInt(k)); }
            int n = row.getInt("count");
            row.put("name", row.getString("label") + ": " + n + (n == 1 ? " aanvraag" : " aanvragen")).put("service", String.join(" · ", parts));
        }
        return rows;
    }

    private static boolean matchesAttention(String kind, String attention, JSONObject row) {
        String a = row.optString("_attention");
        if (kind.equals("leads") && attention.equals("open")) return !a.equals("new");
        if (kind.equals("leads") && attention.equals("media_failed")) return false;
        if (kind.equals("leads") && attention.equals("unclassified")) return row.isNull("service") || row.optString("service").isEmpty();
        if (attention.equals("active")) return !a.equals("unplanned");
        return a.equals(attention);
    }

    private static JSONObject row(ApiStub s, JSONObject p) throws Exception {
        return obj("id", p.getString("id"), "project_id", p.getString("id"), "project_number", p.opt("project_number"), "name", p.opt("customer_name"),
                "title", p.opt("title"), "customer_name", p.opt("customer_name"), "customer_phone", p.opt("customer_phone"),
                "customer_email", p.opt("customer_email"), "service", p.opt("service"), "category", p.opt("category"),
                "postal_code", p.opt("postal_code"), "city", p.opt("city"), "province", p.opt("province"), "source", "project",
                "event_at", p.opt("created_at"), "status", p.opt("status"), "notification_status", null);
    }

    private static String names(ApiStub s, List<String> ids) throws Exception {
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            JSONObject e = s.coll("employees").optJSONObject(id);
            out.add(e == null ? id : e.optString("display_name"));
        }
        return String.join(", ", out);
    }

    private static JSONArray facet(List<JSONObject> rows, String key, String labelKey) throws Exception {
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, String> labels = new LinkedHashMap<>();
        for (JSONObject r : rows) {
            if (r.isNull(key) || r.optString(key).isEmpty()) continue;
            counts.merge(r.optString(key), 1, Integer::sum);
            labels.putIfAbsent(r.optString(key), r.optString(labelKey));
        }
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) a.put(obj("value", e.getKey(), "label", labels.get(e.getKey()), "count", e.getValue()));
        return a;
    }

    static boolean canSee(ApiStub s, ApiStub.Req r, String projectId) {
        try { MobileRoutes.requireProjectAccess(s, r, projectId); return true; } catch (Exception e) { return false; }
    }
}
