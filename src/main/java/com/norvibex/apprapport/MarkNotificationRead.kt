/*
 * Sends the store a markNotificationRead call that carries the item's id text.
 */
package com.norvibex.apprapport

internal suspend fun markNotificationRead(store: TerrainStore, item: Row) {
    store.call("markNotificationRead", mapOf("id" to text(item, "id")))
}
