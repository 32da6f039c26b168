package com.norvibex.apprapport

internal suspend fun selectAgendaCalendar(agenda: GoogleAgenda, calendarId: String) {
    // The calendar id is passed to the agenda unchanged. This suspends until select returns.
    agenda.select(calendarId)
}
