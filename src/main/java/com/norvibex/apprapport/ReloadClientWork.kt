/*
 * Reloads a client's work by handing every state holder to loadClientWork unchanged and in the
 * same order, with true as the final argument.
 */
package com.norvibex.apprapport

import androidx.compose.runtime.MutableState

private suspend fun reloadClientWork(
    store: TerrainStore,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    client: MutableState<Map<String, Any>?>,
    cursor: MutableState<String>,
    folder: MutableState<Map<String, Any>?>,
    folders: MutableState<List<Map<String, Any>>>,
    sites: MutableState<List<Map<String, Any>>>,
) {
    loadClientWork(
        store,
        busy,
        error,
        client,
        cursor,
        folder,
        folders,
        sites,
        true,
    )
}
