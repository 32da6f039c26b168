package com.norvibex.apprapport

internal suspend fun selectAgendaEvent(agenda: GoogleAgenda, eventId: String) {
    // The event id is passed to the agenda unchanged. This suspends until select returns.
    agenda.select(eventId)
}
