/*
 * Suspending wrapper that passes through the given agenda's load result.
 */
package com.norvibex.apprapport

internal suspend fun agendaLoadAction2(agenda: GoogleAgenda) = agenda.load()
