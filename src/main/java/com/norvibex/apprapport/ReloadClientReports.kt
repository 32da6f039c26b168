/*
 * Reloads client reports by passing the filter and every state holder straight to
 * loadClientReports, with true as the last argument.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

private suspend fun reloadClientReports(
    store: TerrainStore,
    filter: Map<String, Any>,
    busy: MutableState<Boolean>,
    cursor: MutableState<String>,
    rows: MutableState<List<Map<String, Any>>>,
    error: MutableState<String>,
) {
    loadClientReports(store, filter, busy, cursor, rows, error, true)
}
