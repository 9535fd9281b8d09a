/*
 * Turns English status, severity, incident and role codes into Dutch display labels. Every
 * function matches the code exactly and case-sensitively, and each has a fallback label for
 * unmatched codes.
 */
package nl.melvinor.app

/**
 * An unmatched incident code gets the general "other planning problem" label, not an unknown
 * marker.
 */
fun incidentLabel(code: String) = when (code) {
    "no_access" -> "Geen toegang"
    "weather_hold" -> "Werk stilgelegd door het weer"
    "traffic_delay" -> "Vertraging / file"
    "equipment_failure" -> "Gereedschap defect"
    "vehicle_breakdown" -> "Voertuigpech"
    "employee_unavailable" -> "Medewerker niet beschikbaar"
    "material_shortage" -> "Materiaaltekort"
    "urgent_job" -> "Spoedklus"
    "customer_cancelled" -> "Klant heeft afgezegd"
    "gps_stale" -> "Locatie niet actueel"
    "job_overrun" -> "Klus loopt uit"
    else -> "Overig planningsprobleem"
}

/**
 * Any unmatched severity code, including an empty one, shows "Onbekend".
 */
fun severityLabel(code: String) = when (code) {
    "low" -> "Laag"
    "medium" -> "Gemiddeld"
    "high" -> "Hoog"
    "critical" -> "Kritiek"
    else -> "Onbekend"
}

/**
 * Both an empty code and the literal text "null" show a dash. Several codes share one label:
 * cancelled and canceled, completed and done, started and in_progress, planned and scheduled,
 * confirmed and customer_confirmed.
 */
fun statusLabel(code: String) = when (code) {
    "" -> "—"
    "null" -> "—"
    "approved" -> "Goedgekeurd"
    "open" -> "Open"
    "used" -> "Verbruikt"
    "loaded" -> "Geladen"
    "required" -> "Benodigd"
    "rejected" -> "Afgewezen"
    "cancelled" -> "Geannuleerd"
    "canceled" -> "Geannuleerd"
    "started" -> "In uitvoering"
    "completed" -> "Afgerond"
    "done" -> "Afgerond"
    "confirmed" -> "Bevestigd"
    "active" -> "Actief"
    "expired" -> "Verlopen"
    "qualified" -> "Beoordeeld"
    "closed" -> "Gesloten"
    "paid" -> "Betaald"
    "in_progress" -> "In uitvoering"
    "pending" -> "In afwachting"
    "planned" -> "Gepland"
    "reserved" -> "Gereserveerd"
    "converted" -> "Omgezet naar project"
    "sent" -> "Verzonden"
    "draft" -> "Concept"
    "scheduled" -> "Gepland"
    "failed" -> "Mislukt"
    "resolved" -> "Opgelost"
    "delivered" -> "Bezorgd"
    "blocked" -> "Geblokkeerd"
    "inactive" -> "Inactief"
    "waiting_review" -> "Klaar voor controle"
    "proposed" -> "Voorgesteld"
    "new" -> "Nieuw"
    "held_pending_customer" -> "Wacht op klantbevestiging"
    "customer_confirmed" -> "Bevestigd"
    "ready" -> "Gereed"
    else -> "Onbekende status"
}

/**
 * An unmatched role code shows "Onbekend profiel" instead of the raw code.
 */
fun roleLabel(code: String) = when (code) {
    "owner" -> "Eigenaar"
    "planner" -> "Planner"
    "administration" -> "Administratie"
    "website_editor" -> "Websitebeheerder"
    "technician" -> "Monteur"
    else -> "Onbekend profiel"
}
