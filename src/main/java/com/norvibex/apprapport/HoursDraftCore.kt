/*
 * Turns one day's hours entry (a category plus string details) into minute totals and into the
 * details kept on save. A Travail day uses either a work/travel duration sheet or start/end clock
 * times, and Vacances, Arrêt maladie and Absence have no schedule. editableHoursDetails fills the
 * sheet fields for editing, scheduledMinutes checks and totals them, and activeHoursDetails keeps
 * only the fields that apply.
 */
package com.norvibex.apprapport

internal fun hasHoursSchedule(category: String) =
    category !in setOf("Vacances", "Arrêt maladie", "Absence")

// Accepts "7", "7h", "7h30", "7:30" (hours up to two digits, optional minutes).
private val durationInput = Regex("([0-9]{1,2})(?:(?:[:h])([0-5][0-9])?)?")

/**
 * Spaces are removed and letters lowercased first, so " 7H30 " gives 7*60+30 = 450 and "7h" gives
 * 420; "25" gives 1500, which is over 1440, so it returns null.
 */
internal fun hoursDurationMinutes(input: String): Int? =
    durationInput.matchEntire(input.lowercase().filterNot(Char::isWhitespace))
        ?.let { match ->
            val total = match.groupValues[1].toInt() * 60 +
                (match.groupValues[2].toIntOrNull() ?: 0)
            total.takeIf { it <= 1440 }
        }

private fun formatDurationInput(minutes: Int) =
    (minutes % 60).let {
        // This is the reverse of parsing: 450 gives "7:30" and 420 gives "7", so the text reads
        // back as the same minutes.
        if (it == 0) "${minutes / 60}" else "${minutes / 60}:${"$it".padStart(2, '0')}"
    }

/**
 * A Travail entry uses the sheet when it already has sheet keys or has neither start nor end, so a
 * new Travail entry starts on the sheet.
 */
internal fun usesWorkDaySheet(
    category: String,
    details: Map<String, String>,
) = category == "Travail" && (
        details.containsKey("workDuration") ||
            details.containsKey("workMinutes") ||
            ("start" !in details && "end" !in details)
    )

internal fun editableHoursDetails(
    category: String,
    details: Map<String, String>,
    previousMinutes: Int,
) = if (!usesWorkDaySheet(category, details)) details else details.toMutableMap().apply {
    // putIfAbsent keeps text the user already typed; a stored workMinutes wins over
    // previousMinutes, and with neither set the field stays empty.
    putIfAbsent(
        "workDuration",
        details["workMinutes"]?.toIntOrNull()?.let(::formatDurationInput)
            ?: previousMinutes.takeIf { it > 0 }?.let(::formatDurationInput)
            ?: "",
    )
    putIfAbsent(
        "travelDuration",
        details["travelMinutes"]?.toIntOrNull()?.let(::formatDurationInput) ?: "",
    )
}

private fun workSheetDurations(details: Map<String, String>): Pair<Int, Int>? {
    val work = hoursDurationMinutes(details["workDuration"].orEmpty()) ?: return null
    val travel = details["travelDuration"].orEmpty().let {
        // Blank travel counts as zero, but travel text that does not parse makes the whole sheet
        // invalid.
        if (it.isBlank()) 0 else hoursDurationMinutes(it) ?: return null
    }
    return (work to travel).takeIf { work > 0 && work + travel <= 1440 }
}

internal fun declaredTravelMinutes(row: Map<String, Any?>): Int =
    when (row.text("category", "Travail")) {
        "Déplacement" -> row.number("minutes")
        "Travail" -> row.row("details").text("travelMinutes")?.toIntOrNull()
            ?.takeIf { it in 0..row.number("minutes") } ?: 0
        else -> 0
    }

internal fun declaredWorkMinutes(row: Map<String, Any?>): Int =
    if (row.text("category", "Travail") == "Travail") {
        row.number("minutes") - declaredTravelMinutes(row)
    } else {
        0
    }

internal fun scheduledMinutes(
    category: String,
    details: Map<String, String>,
): Int? {
    // Categories without a schedule give 0, not null, so they always pass.
    if (!hasHoursSchedule(category)) return 0
    if (usesWorkDaySheet(category, details)) {
        val (work, travel) = workSheetDurations(details) ?: return null
        return work + travel
    }
    val start = details["start"].minutes() ?: return null
    val end = details["end"].minutes() ?: return null
    // End must be after start, so an overnight span such as 22:00 to 06:00 gives null.
    return (end - start).takeIf { it > 0 }
}

private fun String?.minutes(): Int? =
    this?.takeIf { it.matches(Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) }
        ?.let { it.take(2).toInt() * 60 + it.takeLast(2).toInt() }

internal fun isTravelExpenseDay(category: String, details: Map<String, String>) =
    category == "Déplacement" ||
        (category == "Travail" && details["travelExpenseDay"] == "true")

/**
 * After the fields are chosen, every Travail result gets a travelExpenseDay flag, and then one
 * payer key is copied if present: travelPaidBy on travel-expense days, otherwise mealPaidBy, even
 * for categories with no schedule.
 */
internal fun activeHoursDetails(
    category: String,
    details: Map<String, String>,
): Map<String, String> = (if (!hasHoursSchedule(category)) emptyMap() else when {
    usesWorkDaySheet(category, details) -> buildMap {
        // This throws on an invalid sheet, so callers must first have checked it through
        // scheduledMinutes.
        val (work, travel) = requireNotNull(workSheetDurations(details))
        put("workMinutes", work.toString())
        put("travelMinutes", travel.toString())
        details["workSite"]?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { put("workSite", it) }
    }
    else -> buildMap {
        listOf("start", "end").forEach { key -> details[key]?.let { put(key, it) } }
    }
}).let { activeDetails ->
    if (category != "Travail") activeDetails
    else activeDetails + ("travelExpenseDay" to isTravelExpenseDay(category, details).toString())
}.let { activeDetails ->
    activeDetails + listOf(
        if (isTravelExpenseDay(category, details)) "travelPaidBy" else "mealPaidBy",
    ).mapNotNull { key -> details[key]?.let { key to it } }
}
