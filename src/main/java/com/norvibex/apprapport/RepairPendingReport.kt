/*
 * Asks the store to repair the operation's pending report, without pricing, by its id.
 */
package com.norvibex.apprapport

internal fun repairPendingReport(store: TerrainStore, operation: PendingOperation) {
    store.repairPendingReportWithoutPricing(operation.id)
}
