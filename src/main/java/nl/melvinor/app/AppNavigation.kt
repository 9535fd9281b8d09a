/*
 * Decides which navigation destinations a user sees from their role codes and whether an employee
 * record exists. The result is an ordered list: "overview" always comes first and "more" always
 * comes last, with role-gated entries in between.
 */
package nl.melvinor.app

internal fun appDestinations(roles: Set<String>, hasEmployee: Boolean) = buildList {
    val planOrOwner = roles.contains("owner") || roles.contains("planner")
    val ownerOrAdmin = roles.contains("owner") || roles.contains("administration")
    add(AppDestination("overview", "Overzicht"))
    // The "technician" role code is never checked in this function; only hasEmployee opens the
    // employee entries. For example, roles {"technician"} with hasEmployee true yields overview,
    // central_calendar, technician, my_projects, my_absence, more.
    if (hasEmployee || planOrOwner || ownerOrAdmin) add(AppDestination("central_calendar", "Agenda"))
    // A website_editor with no other role gets only CRM, besides the two fixed entries.
    if (planOrOwner || ownerOrAdmin || roles.contains("website_editor")) add(AppDestination("crm", "CRM"))
    if (planOrOwner || ownerOrAdmin) {
        add(AppDestination("planning", "Planning"))
        add(AppDestination("projects", "Projecten"))
    }
    if (planOrOwner) add(AppDestination("management", "Beheer"))
    if (ownerOrAdmin) add(AppDestination("administration", "Administratie"))
    if (hasEmployee || planOrOwner) add(AppDestination("technician", "Monteur"))
    // Shown only to plain employees; anyone who is also owner, planner or administration sees
    // planning and projects instead.
    if (hasEmployee && !planOrOwner && !ownerOrAdmin) add(AppDestination("my_projects", "Mijn projecten"))
    if (hasEmployee) add(AppDestination("my_absence", "Mijn afwezigheid"))
    add(AppDestination("more", "Instellingen en updates"))
}
