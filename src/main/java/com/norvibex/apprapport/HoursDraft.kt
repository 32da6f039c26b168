/*
 * Represents one actor's time entry for one owner and day as an immutable value whose constructor
 * rejects anything out of range, so every copy made elsewhere is checked again.
 */
package com.norvibex.apprapport

import java.time.LocalDate

data class HoursDraft(
    val id: String,
    val actor: String,
    val owner: String,
    val day: String,
    val category: String,
    val minutes: Int,
    val comment: String,
    val revision: Int,
    val legacyGeneration: Int,
    val updatedAt: Long,
    val operationId: String? = null,
    val hoursInput: String = (minutes / 60).toString(),
    val minutesInput: String = (minutes % 60).toString(),
    val details: Map<String, String> = emptyMap(),
) {
    init {
        require(id.isNotBlank() && actor.isNotBlank() && owner.isNotBlank())
        // The day must survive a parse-and-print round trip unchanged, so only canonical ISO dates
        // pass, and unparsable text yields false instead of throwing.
        require(runCatching { LocalDate.parse(day).toString() == day }.getOrDefault(false))
        require(minutes in 0..1440 && revision >= -1 && legacyGeneration >= 0)
        require(category in setOf("Travail", "Déplacement", "Vacances", "Arrêt maladie", "Absence", "Formation", "Autre"))
        require(comment.length <= 4_000 && updatedAt >= 0 && hoursInput.length <= 3 && minutesInput.length <= 3)
        require(operationId == null || operationId.isNotBlank())
    }
}
