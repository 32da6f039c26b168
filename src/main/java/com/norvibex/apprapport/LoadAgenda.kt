/*
 * Suspends while the given GoogleAgenda loads, by delegating only to its load method.
 */
package com.norvibex.apprapport

internal suspend fun loadAgenda(agenda: GoogleAgenda) {
    agenda.load()
}
