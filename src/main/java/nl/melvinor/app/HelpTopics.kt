/*
 * Supplies the help text for a screen, chosen by a string id. One function maps each of fourteen
 * fixed ids to a HelpTopic whose four Dutch strings are a title, what the screen is for, the steps
 * to take, and what tapping or saving does or does not change. No state is kept, and each call
 * builds a new HelpTopic, so callers may ask in any order and as often as they like. Any id that
 * is not listed falls back to a general entry about using the app.
 */
package nl.melvinor.app

/**
 * The when compares id with each literal by exact, case-sensitive string equality. So "Project" or
 * " project" get the default entry, and "project" and "projects" are separate keys with different
 * text. An empty or unknown id never throws; it reaches the else branch. To add a topic, put a
 * branch with its literal id above else; if a literal appears twice, only the first branch can
 * match. The HelpTopic arguments are positional in the order title, purpose, steps, effect, so
 * swapping two strings compiles without error but shows text in the wrong place. Curly apostrophes
 * and accented letters are written as Unicode escapes inside the literals.
 */
fun helpTopic(id: String): HelpTopic = when (id) {
    "management" -> HelpTopic(
        "Beheer",
        "Beheer monteurs, de monteurapp, voertuigen, voorraad en incidenten via aparte pagina\u2019s.",
        "Kies het onderdeel. Bij instellingen staat wat elke keuze doet; opslaan vraagt bevestiging.",
        "Centrale monteurinstellingen gelden voor alle monteurs. Voorraad bij- of afboeken verandert de voorraad. Lees altijd de gevolgen voordat je opslaat."
    )
    "overview" -> HelpTopic(
        "Overzicht",
        "Je ziet aanvragen, projecten en afspraken die bij jouw toegang horen.",
        "Tik op een overzichtskaart of aanvraag voor de bijbehorende lijst of details. Via de drie puntjes wissel je van omgeving.",
        "Openen en vernieuwen wijzigen geen klantgegevens of afspraken."
    )
    "project" -> HelpTopic(
        "Werken aan een klus",
        "Hier staan de klant, het werkadres, de opdracht en beschikbare materialen.",
        "Gebruik de tabs voor overzicht, materialen en notities. Navigeren opent een navigatieapp; Bel klant opent de telefoonfunctie.",
        "Klus starten registreert de start. Bij Klus klaar ga je verder met opleveren. Controleer daar het werk, de foto\u2019s en de handtekening."
    )
    "projects" -> HelpTopic(
        "Projecten",
        "Hier vind je de projecten waarvoor je toegang hebt.",
        "Tik op een project voor meer informatie. Monteurs zien alleen hun gekoppelde projecten.",
        "Het openen van een project verandert de werkstatus niet."
    )
    "finance" -> HelpTopic(
        "Administratie",
        "Je controleert factuurvoorstellen en de bijbehorende werkregels.",
        "Open een voorstel, controleer klant, bedragen en nazorg. Los ontbrekende gegevens op voordat je goedkeurt.",
        "Een prijs opslaan wijzigt de betreffende werkregel. Goedkeuren legt je akkoord vast; verzending naar een extern systeem is een aparte stap."
    )
    "completion" -> HelpTopic(
        "Opleveren",
        "Je legt het uitgevoerde werk, foto\u2019s, extra werk en eventuele nazorg vast.",
        "Controleer alle onderdelen en laat de klant tekenen. Gebruik Oplevering definitief opslaan om af te ronden.",
        "Definitief opslaan legt de oplevering vast voor administratieve controle. Een factuur wordt hierdoor niet automatisch naar de klant verstuurd."
    )
    "options" -> HelpTopic(
        "Planopties bekijken",
        "Je krijgt voorstellen om op een gemeld probleem te reageren.",
        "Tik bij het juiste probleem op Toon planopties en lees per voorstel de reden en vereiste bevestiging.",
        "De berekening wordt opgeslagen als voorstel. Deze knop voert geen voorstel uit en verplaatst geen klantafspraak."
    )
    "incident" -> HelpTopic(
        "Probleem melden",
        "Je maakt een melding voor de planning, bijvoorbeeld over file, pech of materiaaltekort.",
        "Kies het soort probleem en tik daarna op Melding opslaan. Annuleren maakt geen melding aan.",
        "Opslaan voegt een open melding met prioriteit Gemiddeld toe. Routes en klantafspraken worden hierdoor niet verplaatst."
    )
    "route" -> HelpTopic(
        "Dagroute en synchroniseren",
        "Je ziet de opgeslagen dagroute en de volgorde van je klussen.",
        "Tik op een klus voor details. Synchroniseren haalt wijzigingen op en verstuurt lokaal opgeslagen acties zodra verbinding mogelijk is.",
        "Begin aan deze route registreert de start en activeert locatiedeling tijdens het werk. Bij een fout blijft een melding staan; controleer die voordat je verdergaat."
    )
    "live" -> HelpTopic(
        "Actuele routeposities",
        "Je ziet een Nederlandkaart, geregistreerde voertuigen en laatst ontvangen monteurposities.",
        "Tik op Overzicht vernieuwen. Open een voertuig of monteur voor meettijd, locatiebron en bestemming.",
        "Vernieuwen leest de laatst ontvangen gegevens. Het start geen locatiedeling en wijzigt geen route."
    )
    "updates" -> HelpTopic(
        "Updates en instellingen",
        "Hier controleer je of er een nieuwere Melvinor-app beschikbaar is.",
        "Tik op Controleer updates. Kies bij een nieuwe versie Update downloaden en installeren. Melvinor downloadt de APK zelf, controleert de SHA-256 en opent daarna het Android-installatiescherm.",
        "Controleren installeert nog niets. Bij de eerste in-app update kan Android vragen of Melvinor updates uit deze bron mag installeren. Directe SMS-rechten blijven uitgeschakeld. Verwijder de app niet om bij te werken: er kunnen nog lokale werkgegevens aanwezig zijn."
    )
    "crm" -> HelpTopic(
        "CRM",
        "Aanvragen, klantopdrachten, statistieken en de online agenda staan in aparte onderdelen.",
        "Kies een kaart. Binnen Aanvragen kun je zoeken en op status filteren. Met Terug keer je steeds \u00e9\u00e9n niveau terug.",
        "Statistieken tellen alle opgeslagen aanvragen in de gekozen periode. Websitebezoek is nog niet gekoppeld. Agenda-instellingen be\u00efnvloeden nieuwe voorstellen. Websitebewerking is nog niet beschikbaar."
    )
    "planning" -> HelpTopic(
        "Planning",
        "Hier bekijk je de geladen afspraken en bijbehorende projecten.",
        "Tik op een afspraak voor de projectdetails. Vernieuwen haalt de nieuwste gegevens op.",
        "Een afspraak bekijken verplaatst of bevestigt deze niet."
    )
    "employee" -> HelpTopic(
        "Monteur beheren",
        "Bekijk per monteur werktijden, afwezigheid en meldingen over planning, voertuig en voorraad.",
        "Kies een onderdeel. Vul bij werktijden dagen en begin- en eindtijd in. Vul bij vakantie of ziekte de periode in. Kies bij voertuig en voorraad expliciet het juiste voertuig.",
        "Werktijden en afwezigheid be\u00efnvloeden nieuwe planning. Controleer bestaande afspraken zelf. Een pech- of tekortmelding is een melding, geen automatische verplaatsing of voorraadcorrectie. Elke wijziging vraagt bevestiging."
    )
    else -> HelpTopic(
        "Zo gebruik je Melvinor",
        "De app toont de onderdelen die bij jouw toegang horen.",
        "Gebruik de drie puntjes voor de omgevingen en het vraagteken voor uitleg bij het huidige scherm.",
        "Wisselen van omgeving verandert je rechten niet. Controleer invoer voordat je opslaat."
    )
}
