/*
 * Empties a report's pricing blocks in the queued save operations and, for a submitted report,
 * moves its queued file uploads ahead of the submission.
 */
package com.norvibex.apprapport

internal fun repairQueuedPricing(
    operations: List<PendingOperation>,
    reportId: String,
    pricingIds: List<String>,
): List<PendingOperation> {
    // Both checks throw IllegalArgumentException with a French message.
    require(pricingIds.isNotEmpty()) { "Aucun bloc tarifs à corriger." }
    var found = false
    val cleared = operations.map { operation ->
        if (operation.target != "saveFieldReport" || operation.payload.text("id") != reportId) {
            operation
        } else {
            found = true
            val answers = operation.payload.row("answers")
            // Existing values are kept, but the listed ids are overwritten: {a:x} with ids [a,b]
            // gives {a:"[]", b:"[]"}.
            val values = answers.row("values") + pricingIds.associateWith { "[]" }
            operation.copy(
                payload = operation.payload + mapOf(
                    "answers" to (answers + ("values" to values)),
                    "omitPricing" to (operation.payload.text("status") == "submitted"),
                ),
                error = "",
            )
        }
    }
    require(found) { "Aucun rapport en attente à corriger." }
    // Only the first submitted copy anchors the reordering, and uploads queued before it stay
    // where they are.
    val rootIndex = cleared.indexOfFirst {
        it.target == "saveFieldReport" &&
            it.payload.text("id") == reportId &&
            it.payload.text("status") == "submitted"
    }
    if (rootIndex < 0) return cleared
    // Move this report's queued file uploads ahead of its submission.
    val following = cleared.drop(rootIndex + 1)
    val repairedPhotos = following.filter {
        it.file.isNotEmpty() && it.target.startsWith("fieldReports/$reportId/")
    }
    // The new order is: earlier operations, the moved uploads in queued order, the submission,
    // then everything else.
    return cleared.take(rootIndex) + repairedPhotos + cleared[rootIndex] +
        following.filterNot(repairedPhotos::contains)
}
