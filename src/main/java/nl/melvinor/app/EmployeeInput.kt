/*
 * Validates employee form input and normalizes it to strings: clock times as HH:mm, work-time
 * pairs whose end follows the start, and absence date ranges as Amsterdam-offset timestamps with
 * an exclusive end. Bad input fails through require (IllegalArgumentException) or as a java.time
 * parse exception.
 */
package nl.melvinor.app

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

val employeeDayNames = listOf(
    "Maandag",
    "Dinsdag",
    "Woensdag",
    "Donderdag",
    "Vrijdag",
    "Zaterdag",
    "Zondag",
)

fun employeeTime(value: String): String {
    // The pattern admits hours up to 29, so a value like 25:00 passes here and is then rejected by
    // LocalTime.parse.
    require(value.matches(Regex("[0-2][0-9]:[0-5][0-9]"))) {
        "Gebruik een tijd als 07:30."
    }
    return LocalTime.parse(value).toString()
}

fun employeeWorkTimes(start: String, end: String): Pair<String, String> {
    val startTime = employeeTime(start)
    val endTime = employeeTime(end)
    // The check is strictly after, so equal times and a shift past midnight such as 22:00 to 06:00
    // are both rejected.
    require(LocalTime.parse(endTime).isAfter(LocalTime.parse(startTime))) {
        "De eindtijd moet na de begintijd liggen."
    }
    return startTime to endTime
}

fun employeeAbsenceDates(start: String, inclusiveEnd: String): Pair<String, String?> {
    val formatter = DateTimeFormatter.ofPattern("dd-MM-uuuu")
        .withResolverStyle(ResolverStyle.STRICT)
    val startDate = LocalDate.parse(start, formatter)
    val endDate = inclusiveEnd
        .takeIf(String::isNotBlank)
        ?.let { value -> LocalDate.parse(value, formatter) }
    require(endDate == null || !endDate.isBefore(startDate)) {
        "De einddatum mag niet voor de begindatum liggen."
    }
    val zone = ZoneId.of("Europe/Amsterdam")
    val startTimestamp = startDate.atStartOfDay(zone).toOffsetDateTime().toString()
    // The inclusive end date becomes the start of the following day.
    val endExclusive = endDate?.plusDays(1)
        ?.atStartOfDay(zone)
        ?.toOffsetDateTime()
        ?.toString()
    return startTimestamp to endExclusive
}
