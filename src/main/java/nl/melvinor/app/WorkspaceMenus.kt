/*
 * Declares the number settings for the online booking agenda and the planning policy keys, builds
 * the menu entries a user sees in an area, and checks typed setting text. workspaceEntries filters
 * by both the area name and the user's rights set. validSetting checks text against the min and
 * max of a NumberSetting such as those in bookingSettings.
 */
package nl.melvinor.app

val bookingSettings = listOf(
    NumberSetting("booking_slot_step_minutes", "Stap tussen tijdvakken (minuten)", "Afstand tussen mogelijke begintijden; alleen passend werk wordt aangeboden.", 15, 120),
    NumberSetting("booking_max_generated_results", "Maximaal aantal voorstellen", "Beperkt hoeveel passende tijdvakken per aanvraag worden getoond.", 1, 30),
    NumberSetting("booking_generation_days", "Aantal dagen vooruit", "Zo ver zoekt de agenda naar passende tijdvakken.", 1, 31),
)

/**
 * Entries keep insertion order. An area other than "crm" or "planning" yields an empty list, and a
 * right that is not tested here has no effect.
 */
fun workspaceEntries(area: String, rights: Set<String>): List<WorkspaceEntry> = buildList {
    when (area) {
        "crm" -> {
            // The single right leads.read adds two entries, leads and statistics.
            if ("leads.read" in rights) { add(WorkspaceEntry("leads", "Aanvragen", "Binnengekomen aanvragen zoeken en bekijken")); add(WorkspaceEntry("statistics", "Statistieken", "Aanvragen per week, maand, kwartaal en jaar")) }
            if ("projects.read" in rights) add(WorkspaceEntry("projects", "Klantopdrachten", "Projecten en bijbehorende klantgegevens"))
            if ("website.read" in rights) add(WorkspaceEntry("website", "Website beheren", "Teksten, foto’s en pagina’s"))
            // The "booking" key can appear in both areas, because planning.read adds it here and
            // again under planning.
            if ("planning.read" in rights) add(WorkspaceEntry("booking", "Online agenda", "Instellingen voor aangeboden tijdvakken"))
        }
        "planning" -> {
            if ("planning.read" in rights) {
                // The live map entry needs both planning.read and inventory.read, and it comes
                // first when present.
                if ("inventory.read" in rights) add(WorkspaceEntry("live", "Live · Nederland", "Kaart, voertuigen en laatst ontvangen monteurposities"))
                add(WorkspaceEntry("central_calendar", "Centrale agenda", "Meerdere boorders, klussen en teamoverleg"))
                add(WorkspaceEntry("routes", "Dagroutes", "Routes per datum en monteur bekijken"))
                add(WorkspaceEntry("incidents", "Incidenten", "Open meldingen en planopties"))
                add(WorkspaceEntry("booking", "Online agenda", "Instellingen voor aangeboden tijdvakken"))
                add(WorkspaceEntry("device_check", "Toestelcontrole", "HTTPS, sessie, update en toestelvereisten controleren voor livegang"))
            }
            if ("planning.manage" in rights) {
                add(WorkspaceEntry("candidate_planner", "Vrije momenten · Planning", "Klant aan de lijn: zoek opdracht, vergelijk planning_candidate v1 en plan een voorstel"))
                add(WorkspaceEntry("planner_tasks", "Planner taken", "Terugbellen en automatische herberekeningsmeldingen die nog actie vragen"))
                add(WorkspaceEntry("absence", "Afwezigheidskalender", "Vakantie, ziek, opleiding, overig en wissen"))
                add(WorkspaceEntry("absence_inbox", "Afwezigheidsmeldingen", "Aanvragen goedkeuren en ziekmeldingen controleren"))
            }
            // This is added after the planning.manage block, so it follows absence_inbox and
            // precedes employees.
            if ("planning.manage" in rights) add(WorkspaceEntry("reporting", "Probleem melden", "File, pech, uitloop of materiaaltekort doorgeven"))
            // employees.read alone adds this entry, with or without planning.read.
            if ("employees.read" in rights) add(WorkspaceEntry("employees", "Monteurs en beschikbaarheid", "Werktijden, vakantie en ziekte per medewerker"))
        }
    }
}

val planningPolicyKeys = listOf(
    "workday_start", "workday_end", "max_planned_minutes", "min_buffer_minutes", "max_overtime_minutes",
    "max_soft_detour_minutes", "late_threshold_minutes", "no_access_wait_minutes", "lunch_minutes",
    "lunch_window_start", "lunch_window_end", "gps_stale_seconds", "eta_sms_min_minutes", "eta_sms_max_minutes",
    "auto_preload_next", "auto_replan_future_on_user_block", "allow_same_day_urgent", "require_material_confirm",
    "require_vehicle_assignment", "preserve_confirmed_route_bias", "travel_weight", "workload_balance_weight", "margin_weight",
)

/**
 * Text that is not a plain integer, including blank text or text with surrounding spaces, returns
 * false. The bounds are inclusive, so with a min of 15 and a max of 120, "15" and "120" pass and
 * "121" fails.
 */
fun validSetting(setting: NumberSetting, text: String): Boolean {
    val number = text.toIntOrNull() ?: return false
    return number in setting.min..setting.max
}
