/*
 * Suspending wrapper that forwards the calendar id to the agenda's select.
 */
package com.norvibex.apprapport

internal suspend fun agendaSelect(agenda: GoogleAgenda, calendarId: String) = agenda.select(calendarId)
