/*
 * Stand-in for the Melvinor HTTP API: resources (API.md section 9) - vehicles, inventory locations,
 * balances and movements, the inventory management screens (items, stock per location, operations),
 * work profiles of vehicles / employees / projects, and employee workweek and vehicle assignment
 * (section 9.10; the app's employee path is not visible, served here as /api/v1/employees/{id}/...).
 */
package nl.melvinor.stub;

import static nl.melvinor.stub.ApiStub.err;
import static nl.melvinor.stub.ApiStub.nowIso;
import static nl.melvinor.stub.ApiStub.obj;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResourceRoutes {
    private ResourceRoutes() { }

    static final Set<String> UNITS = Set.of("stuk", "meter", "liter", "kg", "set");
    static final Set<String> AVAILABILITY = Set.of("available", "maintenance", "breakdown", "unavailable");
    static final BigDecimal MAX_QTY = new BigDecimal("100000");

    static void register(ApiStub s) {
        // 9.1/9.2 vehicles
        s.on("GET", "/api/v1/vehicles", r -> {
            s.requireAny(r, "fleet.read", "planning.read", "inventory.read", "employees.read");
            JSONArray rows = new JSONArray();
            for (JSONObject v : s.list("vehicles")) rows.put(vehicleJson(s, v));
            return obj("items", rows, "vehicles", rows);
        });
        s.on("POST", "/api/v1/vehicles", r -> {
            s.requireAny(r, "fleet.manage", "planning.manage", "inventory.manage");
            String code = r.str("code").toUpperCase(), name = r.str("name");
            if (!code.matches("[A-Z0-9][A-Z0-9_-]{0,39}")) throw err(422, "Ongeldige voertuigcode");
            for (JSONObject v : s.list("vehicles")) if (code.equals(v.optString("code"))) throw err(409, "Voertuigcode bestaat al");
            String reg = r.body.optString("registration", "").trim().toUpperCase();
            JSONObject v = s.putIn("vehicles", obj("id", s.newId("veh"), "code", code, "name", name, "registration", reg.isEmpty() ? null : reg,
                    "active", true, "operational_status", "available",
                    "capabilities", r.body.optJSONArray("capabilities") == null ? new JSONArray() : r.body.optJSONArray("capabilities"),
                    "inventory_location_code", code, "latitude", null, "longitude", null, "gps_captured_at", null,
                    "work_profile", obj("name", name, "work_codes", new JSONArray(), "preferences", new JSONArray(), "availability", "available", "version", 1)));
            boolean hasLoc = false;
            for (JSONObject l : s.list("inventory_locations")) if (code.equals(l.optString("code"))) hasLoc = true;
            if (!hasLoc) s.putIn("inventory_locations", obj("id", s.newId("loc"), "code", code, "name", name, "vehicle_id", v.getString("id")));
            return vehicleJson(s, v);
        });

        // 9.3/9.4 locations and balances
        s.on("GET", "/api/v1/inventory/locations", r -> {
            s.require(r, "inventory.read");
            JSONArray rows = new JSONArray();
            for (JSONObject l : s.list("inventory_locations")) rows.put(ApiStub.copy(l));
            return obj("items", rows, "locations", rows);
        });
        s.on("GET", "/api/v1/inventory/balances", r -> {
            s.require(r, "inventory.read");
            JSONArray rows = new JSONArray();
            for (JSONObject b : s.list("inventory_balances")) {
                JSONObject it = s.coll("inventory_items").optJSONObject(b.optString("item_id"));
                JSONObject l = s.coll("inventory_locations").optJSONObject(b.optString("location_id"));
                if (it == null || l == null) continue;
                BigDecimal q = new BigDecimal(b.optString("quantity", "0")), res = new BigDecimal(b.optString("reserved", "0"));
                rows.put(obj("location_code", l.optString("code"), "location_id", l.getString("id"), "sku", it.optString("sku"), "item_id", it.getString("id"),
                        "name", it.optString("name"), "unit", it.optString("unit"), "quantity", q.doubleValue(), "reserved", res.doubleValue(),
                        "free_quantity", q.subtract(res).doubleValue()));
            }
            return obj("balances", rows);
        });

        // 9.5 movement by sku and location codes (Idempotency-Key handled by the core)
        s.on("POST", "/api/v1/inventory/movements", r -> {
            s.require(r, "inventory.manage");
            JSONObject item = null;
            String sku = r.str("sku");
            for (JSONObject it : s.list("inventory_items")) if (sku.equalsIgnoreCase(it.optString("sku"))) item = it;
            if (item == null) throw err(404, "Artikel niet gevonden: " + sku);
            String type = r.str("movement_type");
            if (!Set.of("receive", "consume").contains(type)) throw err(422, "movement_type moet receive of consume zijn");
            Object rawQty = r.body.opt("quantity");
            if (!(rawQty instanceof Number)) throw err(422, "Veld 'quantity' moet een getal zijn");
            BigDecimal qty = new BigDecimal(rawQty.toString());
            if (qty.signum() <= 0 || qty.compareTo(MAX_QTY) > 0) throw err(422, "Aantal moet tussen 0 en 100000 liggen");
            String locCode = r.str(type.equals("receive") ? "to_location_code" : "from_location_code");
            JSONObject loc = null;
            for (JSONObject l : s.list("inventory_locations")) if (locCode.equals(l.optString("code"))) loc = l;
            if (loc == null) throw err(404, "Locatie niet gevonden: " + locCode);
            JSONObject mv = move(s, r, item, loc, type.equals("receive") ? qty : qty.negate(), r.body.optString("note", ""));
            return mv;
        });

        // 9.6 inventory management screen reads
        s.on("GET", "/api/v1/inventory/manage/overview", r -> {
            s.require(r, "inventory.read");
            JSONArray locs = new JSONArray(), items = new JSONArray();
            for (JSONObject l : s.list("inventory_locations")) locs.put(ApiStub.copy(l));
            for (JSONObject it : s.list("inventory_items")) items.put(ApiStub.copy(it));
            return obj("locations", locs, "items", items);
        });
        s.on("GET", "/api/v1/inventory/manage/locations/{id}/stock", r -> {
            s.require(r, "inventory.read");
            JSONObject loc = s.get("inventory_locations", r.p.get("id"), "Locatie niet gevonden");
            JSONArray items = new JSONArray(), history = new JSONArray();
            for (JSONObject it : s.list("inventory_items")) {
                JSONObject b = balance(s, it.getString("id"), loc.getString("id"), false);
                BigDecimal q = b == null ? BigDecimal.ZERO : new BigDecimal(b.optString("quantity", "0")), res = b == null ? BigDecimal.ZERO : new BigDecimal(b.optString("reserved", "0"));
                items.put(obj("id", it.getString("id"), "name", it.optString("name"), "sku", it.optString("sku"), "unit", it.optString("unit"),
                        "quantity", plain(q), "reserved", plain(res), "free_quantity", plain(q.subtract(res)), "reorder_point", it.optString("reorder_point"),
                        "safety_stock", it.optString("safety_stock"), "updated_at", it.optString("updated_at")));
            }
            List<JSONObject> hist = s.list("inventory_history");
            java.util.Collections.reverse(hist);
            for (JSONObject h : hist) if (loc.getString("id").equals(h.optString("location_id")) && history.length() < 50) {
                JSONObject it = s.coll("inventory_items").optJSONObject(h.optString("item_id"));
                history.put(obj("item_name", it == null ? "?" : it.optString("name"), "quantity", h.optString("quantity"), "note", h.optString("note"),
                        "created_at", h.optString("created_at")));
            }
            return obj("location", ApiStub.copy(loc), "items", items, "history", history);
        });

        // 9.7a-c items and operations
        s.on("POST", "/api/v1/inventory/manage/items", r -> {
            s.require(r, "inventory.manage");
            return s.once("inventory-item", r.str("request_id"), () -> {
                String sku = r.str("sku");
                if (!sku.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,99}")) throw err(422, "Ongeldige SKU");
                for (JSONObject it : s.list("inventory_items")) if (sku.equalsIgnoreCase(it.optString("sku"))) throw err(409, "SKU bestaat al");
                JSONObject it = obj("id", s.newId("item"), "sku", sku);
                itemFields(r, it);
                return ApiStub.copy(s.putIn("inventory_items", it));
            });
        });
        s.on("PUT", "/api/v1/inventory/manage/items/{id}", r -> {
            s.require(r, "inventory.manage");
            JSONObject it = s.get("inventory_items", r.p.get("id"), "Artikel niet gevonden");
            if (!r.str("expected_updated_at").equals(it.optString("updated_at"))) throw err(409, "Artikel is intussen gewijzigd");
            itemFields(r, it);
            return ApiStub.copy(it);
        });
        s.on("POST", "/api/v1/inventory/manage/operations", r -> {
            s.require(r, "inventory.manage");
            return s.once("inventory-op", r.str("request_id"), () -> {
                JSONObject it = s.get("inventory_items", r.str("item_id"), "Artikel niet gevonden");
                JSONObject loc = s.get("inventory_locations", r.str("location_id"), "Locatie niet gevonden");
                String action = r.str("action");
                BigDecimal qty = decimal(r.str("quantity"), "quantity");
                String note = r.body.optString("note", "");
                switch (action) {
                    case "receive": positive(qty); return move(s, r, it, loc, qty, note);
                    case "consume": positive(qty); return move(s, r, it, loc, qty.negate(), note);
                    case "count": {
                        BigDecimal expected = decimal(r.str("expected_quantity"), "expected_quantity");
                        JSONObject b = balance(s, it.getString("id"), loc.getString("id"), true);
                        BigDecimal current = new BigDecimal(b.optString("quantity", "0"));
                        if (current.compareTo(expected) != 0) throw err(409, "Voorraad is intussen gewijzigd (nu " + plain(current) + ")");
                        return move(s, r, it, loc, qty.subtract(current), note.isEmpty() ? "Telling" : note);
                    }
                    case "transfer": {
                        positive(qty);
                        JSONObject dest = s.get("inventory_locations", r.str("destination_id"), "Bestemming niet gevonden");
                        if (dest.getString("id").equals(loc.getString("id"))) throw err(422, "Bron en bestemming zijn gelijk");
                        JSONObject out = move(s, r, it, loc, qty.negate(), note.isEmpty() ? "Naar " + dest.optString("name") : note);
                        move(s, r, it, dest, qty, note.isEmpty() ? "Van " + loc.optString("name") : note);
                        return out;
                    }
                    default: throw err(422, "Onbekende actie: " + action);
                }
            });
        });

        // 9.8/9.9 work profiles
        for (String kind : new String[]{"vehicle", "employee", "project"}) {
            String path = kind.equals("project") ? "/api/v1/projects/{id}/work-profile" : "/api/v1/resources/" + kind + "/{id}/work-profile";
            s.on("GET", path, r -> {
                JSONObject owner = profileOwner(s, r, kind, false);
                return profileJson(s, kind, owner);
            });
            s.on("PUT", path, r -> {
                JSONObject owner = profileOwner(s, r, kind, true);
                JSONObject wp = owner.optJSONObject("work_profile");
                if (wp == null) { wp = obj("work_codes", new JSONArray(), "version", 1); owner.put("work_profile", wp); }
                List<String> known = catalogueCodes(s);
                List<String> codes = ApiStub.strings(r.body.optJSONArray("work_codes"));
                if (r.body.optJSONArray("work_codes") == null) throw err(422, "Veld 'work_codes' is verplicht");
                for (String c : codes) if (!known.contains(c)) throw err(422, "Onbekende werkcode: " + c);
                JSONObject next = obj("work_codes", new JSONArray(codes));
                if (kind.equals("project")) {
                    List<String> prices = ApiStub.strings(r.body.optJSONArray("price_codes"));
                    for (String pc : prices) if (price(s, pc) == null) throw err(422, "Onbekende prijscode: " + pc);
                    next.put("price_codes", new JSONArray(prices));
                } else {
                    List<String> prefs = ApiStub.strings(r.body.optJSONArray("preferences"));
                    if (prefs.size() > 3) throw err(422, "Maximaal 3 voorkeuren");
                    for (String p : prefs) if (!codes.contains(p)) throw err(422, "Voorkeur hoort bij de gekozen werkcodes: " + p);
                    String av = r.body.optString("availability", wp.optString("availability", "available"));
                    if (!AVAILABILITY.contains(av)) throw err(422, "Onbekende beschikbaarheid: " + av);
                    next.put("preferences", new JSONArray(prefs)).put("availability", av);
                }
                if (r.body.has("expected_version")) ApiStub.checkVersion(wp, r.integer("expected_version"));
                else wp.put("version", wp.optInt("version", 1) + 1);
                for (java.util.Iterator<String> it = next.keys(); it.hasNext(); ) { String k = it.next(); wp.put(k, next.get(k)); }
                if (kind.equals("vehicle")) owner.put("operational_status", wp.optString("availability"));
                return profileJson(s, kind, owner);
            });
        }

        // 9.10 employee workweek and vehicle assignment
        s.on("GET", "/api/v1/employees/{id}/workweek", r -> {
            s.require(r, "employees.read");
            JSONObject e = s.get("employees", r.p.get("id"), "Medewerker niet gevonden");
            return obj("employee_id", e.getString("id"), "days", e.optJSONArray("workweek") == null ? new JSONArray() : e.optJSONArray("workweek"),
                    "version", e.optInt("workweek_version", 1));
        });
        s.on("PUT", "/api/v1/employees/{id}/workweek", r -> {
            s.require(r, "employees.manage");
            JSONObject e = s.get("employees", r.p.get("id"), "Medewerker niet gevonden");
            if (r.body.has("expected_version") && r.integer("expected_version") != e.optInt("workweek_version", 1)) throw err(409, "Werkweek is intussen gewijzigd");
            JSONArray days = r.body.optJSONArray("days");
            if (days == null) throw err(422, "Veld 'days' is verplicht");
            for (JSONObject d : ApiStub.objects(days)) {
                int wd = d.optInt("weekday", 0);
                String a = d.optString("start"), b = d.optString("end");
                if (wd < 1 || wd > 7 || !a.matches("\\d{2}:\\d{2}") || !b.matches("\\d{2}:\\d{2}") || a.compareTo(b) >= 0) throw err(422, "Ongeldige werkdag");
            }
            e.put("workweek", days).put("workweek_version", e.optInt("workweek_version", 1) + 1);
            return obj("employee_id", e.getString("id"), "days", days, "version", e.getInt("workweek_version"));
        });
        s.on("GET", "/api/v1/employees/{id}/vehicle", r -> {
            s.require(r, "employees.read");
            JSONObject e = s.get("employees", r.p.get("id"), "Medewerker niet gevonden");
            JSONObject v = s.coll("vehicles").optJSONObject(e.optString("vehicle_id"));
            JSONArray options = new JSONArray();
            for (JSONObject x : s.list("vehicles")) if (x.optBoolean("active")) options.put(vehicleJson(s, x));
            return obj("employee_id", e.getString("id"), "vehicle", v == null ? null : vehicleJson(s, v), "vehicles", options,
                    "version", e.optInt("vehicle_version", 1));
        });
        s.on("PUT", "/api/v1/employees/{id}/vehicle", r -> {
            if (!s.can(r, "employees.manage")) throw err(403, "Geen rechten om voertuigen toe te wijzen");
            JSONObject e = s.get("employees", r.p.get("id"), "Medewerker niet gevonden");
            if (!e.optBoolean("active")) throw err(409, "Medewerker is niet actief");
            if (r.body.has("expected_version") && r.integer("expected_version") != e.optInt("vehicle_version", 1)) throw err(409, "Toewijzing is intussen gewijzigd");
            String vid = r.optStr("vehicle_id");
            if (vid != null) {
                JSONObject v = s.get("vehicles", vid, "Voertuig niet gevonden");
                if (!v.optBoolean("active")) throw err(409, "Voertuig is niet actief");
                for (JSONObject o : s.list("employees")) if (!o.getString("id").equals(e.getString("id")) && vid.equals(o.optString("vehicle_id"))) throw err(409, "Voertuig is al aan " + o.optString("display_name") + " toegewezen");
            }
            e.put("vehicle_id", vid == null ? JSONObject.NULL : vid).put("vehicle_version", e.optInt("vehicle_version", 1) + 1);
            return obj("employee_id", e.getString("id"), "vehicle_id", e.opt("vehicle_id"), "version", e.getInt("vehicle_version"));
        });
        // an absence registered from the employee detail: ends_at is exclusive, null leaves the end open
        s.on("POST", "/api/v1/employees/{id}/absences", r -> {
            s.require(r, "employees.manage");
            JSONObject e = s.get("employees", r.p.get("id"), "Medewerker niet gevonden");
            LocalDate from = ApiStub.time(r.str("starts_at"), "starts_at").atZoneSameInstant(ApiStub.ZONE).toLocalDate();
            LocalDate to = r.optStr("ends_at") == null ? LocalDate.MAX
                    : ApiStub.time(r.optStr("ends_at"), "ends_at").atZoneSameInstant(ApiStub.ZONE).toLocalDate().minusDays(1);
            if (to.isBefore(from)) throw err(422, "De einddatum mag niet voor de begindatum liggen");
            return ApiStub.copy(s.putIn("absences", obj("id", s.newId("abs"), "employee_id", e.getString("id"), "starts_on", from.toString(),
                    "ends_on", to.toString(), "reason", r.optStr("reason") == null ? "Overig" : r.optStr("reason"), "status", "approved")));
        });
    }

    static JSONObject vehicleJson(ApiStub s, JSONObject v) throws Exception {
        return obj("id", v.getString("id"), "code", v.optString("code"), "name", v.optString("name"), "registration", v.opt("registration"),
                "active", v.optBoolean("active"), "operational_status", v.optString("operational_status"), "capabilities", v.optJSONArray("capabilities"),
                "inventory_location_code", v.opt("inventory_location_code"));
    }

    static String dec(double d) { return plain(BigDecimal.valueOf(d)); }

    static String plain(BigDecimal d) {
        String s = d.stripTrailingZeros().toPlainString();
        return s.equals("-0") ? "0" : s;
    }

    private static BigDecimal decimal(String v, String field) {
        if (!v.matches("-?\\d{1,6}(\\.\\d{1,3})?")) throw err(422, "Veld '" + field + "' moet een getal met max. 3 decimalen zijn");
        BigDecimal d = new BigDecimal(v);
        if (d.signum() < 0 || d.compareTo(MAX_QTY) > 0) throw err(422, "Veld '" + field + "' moet tussen 0 en 100000 liggen");
        return d;
    }

    private static void positive(BigDecimal q) { if (q.signum() <= 0) throw err(422, "Aantal moet groter dan 0 zijn"); }

    private static void itemFields(ApiStub.Req r, JSONObject it) throws Exception {
        String unit = r.str("unit");
        if (!UNITS.contains(unit)) throw err(422, "Eenheid moet stuk, meter, liter, kg of set zijn");
        it.put("name", r.str("name")).put("unit", unit)
          .put("reorder_point", plain(decimal(r.str("reorder_point"), "reorder_point")))
          .put("safety_stock", plain(decimal(r.str("safety_stock"), "safety_stock")))
          .put("updated_at", java.time.OffsetDateTime.now(ApiStub.ZONE).format(UserRoutes.MILLIS));
    }

    static JSONObject balance(ApiStub s, String itemId, String locationId, boolean create) throws Exception {
        for (JSONObject b : s.list("inventory_balances")) if (itemId.equals(b.optString("item_id")) && locationId.equals(b.optString("location_id"))) return b;
        if (!create) return null;
        return s.putIn("inventory_balances", obj("id", s.newId("bal"), "item_id", itemId, "location_id", locationId, "quantity", "0", "reserved", "0"));
    }

    /** Applies a signed quantity to a balance (409 below the free quantity) and records history. */
    private static JSONObject move(ApiStub s, ApiStub.Req r, JSONObject item, JSONObject loc, BigDecimal delta, String note) throws Exception {
        JSONObject b = balance(s, item.getString("id"), loc.getString("id"), true);
        BigDecimal q = new BigDecimal(b.optString("quantity", "0")), res = new BigDecimal(b.optString("reserved", "0"));
        BigDecimal next = q.add(delta);
        if (delta.signum() < 0 && next.compareTo(res) < 0) throw err(409, "Onvoldoende vrije voorraad op " + loc.optString("name") + " (vrij " + plain(q.subtract(res)) + ")");
        if (next.compareTo(MAX_QTY) > 0) throw err(422, "Voorraad zou boven 100000 komen");
        b.put("quantity", plain(next));
        JSONObject h = s.putIn("inventory_history", obj("id", s.newId("mv"), "item_id", item.getString("id"), "location_id", loc.getString("id"),
                "quantity", plain(delta), "note", note, "created_at", nowIso(), "created_by", r.userId()));
        return obj("id", h.getString("id"), "item_id", item.getString("id"), "sku", item.optString("sku"), "location_id", loc.getString("id"),
                "location_code", loc.optString("code"), "quantity_change", plain(delta), "quantity", plain(next), "reserved", plain(res),
                "free_quantity", plain(next.subtract(res)), "created_at", h.getString("created_at"));
    }

    private static List<String> catalogueCodes(ApiStub s) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject g : ApiStub.objects(s.section("work_catalogue").optJSONArray("groups"))) {
            for (JSONObject i : ApiStub.objects(g.optJSONArray("items"))) out.add(i.optString("code"));
        }
        return out;
    }

    private static JSONObject price(ApiStub s, String code) throws Exception {
        for (JSONObject p : ApiStub.objects(s.section("work_catalogue").optJSONArray("prices"))) if (code.equals(p.optString("price_code"))) return p;
        return null;
    }

    private static JSONObject profileOwner(ApiStub s, ApiStub.Req r, String kind, boolean write) throws Exception {
        switch (kind) {
            case "employee": {
                JSONObject e = s.get("employees", r.p.get("id"), "Medewerker niet gevonden");
                boolean self = e.getString("id").equals(r.user.optString("employee_id"));
                if (write) s.require(r, "employees.manage"); else if (!self) s.requireAny(r, "employees.read", "planning.read");
                return e;
            }
            case "project": {
                JSONObject p = s.get("projects", r.p.get("id"), "Project niet gevonden");
                if (write) s.require(r, "planning.manage"); else MobileRoutes.requireProjectAccess(s, r, p.getString("id"));
                return p;
            }
            default: {
                JSONObject v = s.get("vehicles", r.p.get("id"), "Voertuig niet gevonden");
                if (write) s.requireAny(r, "inventory.manage", "fleet.manage"); else s.requireAny(r, "fleet.read", "inventory.read", "planning.read");
                return v;
            }
        }
    }

    private static JSONObject profileJson(ApiStub s, String kind, JSONObject owner) throws Exception {
        JSONObject wp = owner.optJSONObject("work_profile") == null ? new JSONObject() : owner.optJSONObject("work_profile");
        List<String> codes = ApiStub.strings(wp.optJSONArray("work_codes"));
        JSONArray prices = new JSONArray();
        for (JSONObject p : ApiStub.objects(s.section("work_catalogue").optJSONArray("prices"))) {
            boolean eligible = false;
            for (String c : ApiStub.strings(p.optJSONArray("work_codes"))) if (codes.contains(c)) eligible = true;
            prices.put(obj("price_code", p.optString("price_code"), "label", p.optString("label"), "work_codes", p.optJSONArray("work_codes"), "eligible", eligible));
        }
        String name = kind.equals("project") ? owner.optString("title") : kind.equals("employee") ? owner.optString("display_name") : owner.optString("name");
        return obj("kind", kind, "id", owner.getString("id"), "name", name,
                "availability", kind.equals("project") ? null : wp.optString("availability", "available"),
                "groups", s.section("work_catalogue").optJSONArray("groups") == null ? new JSONArray() : s.section("work_catalogue").optJSONArray("groups"),
                "work_codes", new JSONArray(codes), "preferences", wp.optJSONArray("preferences") == null ? new JSONArray() : wp.optJSONArray("preferences"),
                "price_codes", wp.optJSONArray("price_codes") == null ? new JSONArray() : wp.optJSONArray("price_codes"),
                "prices", prices, "version", wp.optInt("version", 1));
    }
}
