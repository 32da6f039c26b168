/*
 * Saves a draft. The controller prepares it, the request is built with revision, generation and
 * operation id, the save callback runs, and then the draft is acknowledged and the dialog
 * dismissed. Any failure keeps the draft and shows a message, and the submit flag is always
 * cleared.
 */
package com.norvibex.apprapport

import java.util.concurrent.CancellationException

internal suspend fun saveHoursDraft(
    controller: HoursDraftController,
    before: HoursDraft,
    total: Int?,
    scheduled: Boolean,
    save: suspend (Map<String, Any?>) -> Unit,
    assignment: Map<String, Any?>?,
    staffId: String?,
    onDismiss: () -> Unit,
    onDraftChange: (HoursDraft?) -> Unit,
    onSavedLocal: (Boolean) -> Unit,
    day: String,
    category: String,
    comment: String,
    details: Map<String, String>,
    onFailure: (String) -> Unit,
    onSubmitChange: (Boolean) -> Unit,
) {
    try {
        val prepared = controller.prepare(before)
        onDraftChange(prepared)
        // prepare has stored the draft, so a failure below leaves it shown as kept, and onDismiss
        // clears it once acknowledged.
        onSavedLocal(true)
        // A null total throws here and is reported as an ordinary failure; the comment is sent
        // only for scheduled entries or an Absence.
        val payload = mapOf(
            "date" to day,
            "category" to category,
            "minutes" to requireNotNull(total),
            "comment" to if (scheduled || category == "Absence") comment else "",
            "details" to activeHoursDetails(category, details),
        )
        // ownerId is added only when an assignment is given, even if staffId is null.
        val request = mapOf(
            "hours" to payload,
            "expectedRevision" to prepared.revision,
            "expectedLegacyGeneration" to prepared.legacyGeneration,
            "operationId" to prepared.operationId,
        ).let { base -> assignment?.let { base + ("ownerId" to staffId) } ?: base }
        save(request)
        // Acknowledge runs only after save returns without throwing.
        controller.acknowledge(prepared)
        onDismiss()
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is not shown as a failed save.
        throw error
    } catch (error: Exception) {
        onFailure("Enregistrement impossible ou conflit : votre brouillon est conservé.")
    } finally {
        onSubmitChange(false)
    }
}
