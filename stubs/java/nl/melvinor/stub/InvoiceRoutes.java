/*
 * Stand-in for the Melvinor HTTP API: invoice drafts and completion work lines (API.md section 11) -
 * completion review, manual line price, release of a blocked review and approval, with version checks.
 */
package nl.melvinor.stub;

import static nl.melvinor.stub.ApiStub.err;
import static nl.melvinor.stub.ApiStub.nowIso;
import static nl.melvinor.stub.ApiStub.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class InvoiceRoutes {
    private InvoiceRoutes() { }

    static void register(ApiStub s) {
        s.on("GET", "/api/v1/invoice-drafts/{id}/completion-review", r -> {
            s.require(r, "finance.read");
            JSONObject inv = s.get("invoice_drafts", r.p.get("id"), "Factuurconcept niet gevonden");
            JSONObject out = invoiceRow(s, inv);
            JSONArray lines = new JSONArray();
            for (JSONObject l : lines(s, inv.getString("id"))) lines.put(ApiStub.copy(l));
            out.put("lines", lines).put("invoice_id", inv.getString("id"));
            return out;
        });

        s.on("PUT", "/api/v1/completion-work-lines/{id}/price", r -> {
            s.require(r, "finance.manage");
            JSONObject l = s.get("completion_work_lines", r.p.get("id"), "Werkregel niet gevonden");
            JSONObject inv = s.get("invoice_drafts", l.optString("invoice_id"), "Factuurconcept niet gevonden");
            if ("approved".equals(inv.optString("status"))) throw err(409, "Factuur is al goedgekeurd");
            int cents = r.integer("unit_price_cents");
            if (cents < 0 || cents > 100_000_000) throw err(422, "Prijs ligt buiten bereik");
            l.put("unit_price_cents", cents).put("price_reason", r.optStr("reason") == null ? JSONObject.NULL : r.optStr("reason"))
             .put("priced_by", r.userId()).put("priced_at", nowIso());
            inv.put("version", inv.optInt("version", 1) + 1);
            JSONObject out = ApiStub.copy(l);
            out.put("invoice", invoiceRow(s, inv));
            return out;
        });

        s.on("POST", "/api/v1/invoice-drafts/{id}/release-completion-review", r -> {
            s.require(r, "finance.manage");
            JSONObject inv = s.get("invoice_drafts", r.p.get("id"), "Factuurconcept niet gevonden");
            int expected = r.integer("expected_version");
            if (!"blocked".equals(inv.optString("status"))) throw err(409, "Factuur is niet geblokkeerd");
            if (missing(s, inv.getString("id")) > 0) throw err(409, "Er zijn nog werkregels zonder prijs");
            if (inv.optBoolean("aftercare_required")) throw err(409, "Eerst de nazorg afhandelen");
            ApiStub.checkVersion(inv, expected);
            inv.put("status", "waiting_review").put("block_reason", JSONObject.NULL).put("released_at", nowIso()).put("released_by", r.userId())
               .put("release_reason", r.optStr("reason") == null ? JSONObject.NULL : r.optStr("reason"));
            return invoiceRow(s, inv);
        });

        s.on("POST", "/api/v1/invoice-drafts/{id}/approve", r -> {
            s.require(r, "finance.manage");
            JSONObject inv = s.get("invoice_drafts", r.p.get("id"), "Factuurconcept niet gevonden");
            int expected = r.integer("expected_version");
            if (!"waiting_review".equals(inv.optString("status"))) throw err(409, "Factuur staat niet klaar voor controle");
            ApiStub.checkVersion(inv, expected);
            inv.put("status", "approved").put("approved_at", nowIso()).put("approved_by", r.userId());
            return invoiceRow(s, inv);
        });
    }

    static List<JSONObject> lines(ApiStub s, String invoiceId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : s.list("completion_work_lines")) if (invoiceId.equals(l.optString("invoice_id"))) out.add(l);
        return out;
    }

    static int missing(ApiStub s, String invoiceId) throws Exception {
        int n = 0;
        for (JSONObject l : lines(s, invoiceId)) if (l.isNull("unit_price_cents") || !l.has("unit_price_cents")) n++;
        return n;
    }

    /** Dutch VAT on the lines' prices (which are excl. btw). */
    static final double VAT_RATE = 0.21;

    /** A finance row: the total incl. VAT and the missing-price count are computed from the lines. */
    static JSONObject invoiceRow(ApiStub s, JSONObject inv) throws Exception {
        JSONObject p = s.coll("projects").optJSONObject(inv.optString("project_id"));
        long net = 0;
        for (JSONObject l : lines(s, inv.getString("id"))) if (!l.isNull("unit_price_cents")) net += Math.round(l.optDouble("quantity", 1) * l.optInt("unit_price_cents"));
        long total = Math.round(net * (1 + VAT_RATE));
        return obj("id", inv.getString("id"), "version", inv.optInt("version", 1), "project_id", inv.opt("project_id"),
                "project_number", p == null ? null : p.opt("project_number"), "title", p == null ? null : p.opt("title"),
                "customer_name", p == null ? null : p.opt("customer_name"), "status", inv.optString("status"), "total_cents", total,
                "block_reason", inv.opt("block_reason"), "aftercare_required", inv.optBoolean("aftercare_required"),
                "aftercare_notes", inv.opt("aftercare_notes"), "missing_price_count", missing(s, inv.getString("id")));
    }
}
