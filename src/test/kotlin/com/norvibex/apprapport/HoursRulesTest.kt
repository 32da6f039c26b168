/*
 * Checks the hours helpers and the draft controller without any backend. scheduledMinutes turns a
 * day's fields into a total in minutes, or null. activeHoursDetails keeps only the fields that fit
 * the chosen category. HoursDraftController works over a VaultHoursDraftStore backed by an
 * in-memory vault, with a clock that moves forward by one on every read.
 */
package com.norvibex.apprapport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the hours job: the day's totals, the details kept, and the local draft's concurrency. */
@RunWith(RobolectricTestRunner::class)
class HoursRulesTest {
    @Test
    fun scheduledMinutesTotalsTheSheetOrTheClockTimes() {
        // 7H30, with spaces and an upper-case H, reads as 450 minutes, and 1:30 reads as 90.
        assertEquals(450 + 90, scheduledMinutes("Travail", mapOf("workDuration" to " 7H30 ", "travelDuration" to "1:30")))
        // One unreadable duration makes the whole total null, even when the other one parses.
        assertNull(scheduledMinutes("Travail", mapOf("workDuration" to "7", "travelDuration" to "beaucoup")))
        // 20 and 5 hours would add up to 25 hours, more than one day, so the result is null.
        assertNull(scheduledMinutes("Travail", mapOf("workDuration" to "20", "travelDuration" to "5")))
        // Formation counts from start to end, so 08:00 to 16:00 gives 480 minutes.
        assertEquals(480, scheduledMinutes("Formation", mapOf("start" to "08:00", "end" to "16:00")))
        // An end earlier than the start is not wrapped past midnight; it gives null.
        assertNull(scheduledMinutes("Formation", mapOf("start" to "22:00", "end" to "06:00")))
        // Vacances counts 0 minutes even with no fields at all.
        assertEquals(0, scheduledMinutes("Vacances", emptyMap()))
    }

    @Test
    fun activeHoursDetailsKeepsOnlyTheFieldsThatApply() {
        // For Travail, both durations become minute strings, workSite is trimmed and start is
        // dropped. travelExpenseDay is filled in as false when it is absent.
        assertEquals(
            mapOf("workMinutes" to "420", "travelMinutes" to "30", "workSite" to "Gîte", "travelExpenseDay" to "false", "mealPaidBy" to "company"),
            activeHoursDetails("Travail", mapOf("workDuration" to "7", "travelDuration" to "0:30", "workSite" to " Gîte ", "start" to "08:00", "mealPaidBy" to "company")),
        )
        // Formation keeps only start and end, so workSite is dropped.
        assertEquals(mapOf("start" to "08:00", "end" to "12:00"), activeHoursDetails("Formation", mapOf("start" to "08:00", "end" to "12:00", "workSite" to "x")))
        assertTrue(activeHoursDetails("Vacances", mapOf("start" to "08:00")).isEmpty())
    }

    /**
     * Vault files live in a map, and a missing name reads as an empty map. belongsTo accepts any
     * uid, so ownership never blocks these tests.
     */
    private class MemoryVault : HoursVault {
        val files = mutableMapOf<String, Map<String, Any?>>()
        override fun read(name: String) = files[name] ?: emptyMap()
        override fun write(name: String, value: Map<String, Any?>) { files[name] = value }
        override fun remove(name: String) { files.remove(name) }
        override fun belongsTo(uid: String) = true
    }

    private fun draft() = HoursDraft("d1", "tech", "tech", "2026-03-02", "Travail", 420, "", -1, 0, 1)

    @Test
    fun theControllerRefusesAStaleDraftAndKeepsOneOperationIdUntilAcknowledged() {
        // now++ returns the old value before adding one, so the clock reads 10, 11, 12 and so on.
        var now = 10L
        val store = VaultHoursDraftStore(MemoryVault())
        val controller = HoursDraftController("tech", store, HoursClock { now++ })
        // The first edit stores the day's draft with 480 minutes; later edits are checked against
        // this stored copy.
        val first = controller.edit(draft(), 480, "Travail", "")
        // Another copy of the same day, edited from the original draft, no longer matches what is stored.
        assertThrows(IllegalArgumentException::class.java) { controller.edit(draft(), 300, "Travail", "") }
        // prepare gives the draft an operation id, and preparing the already prepared draft again
        // keeps that same id.
        val prepared = controller.prepare(first)
        assertNotNull(prepared.operationId)
        assertEquals(prepared.operationId, controller.prepare(prepared).operationId)
        // An edit after prepare drops the operation id, so the next submission gets a new one.
        assertNull(controller.edit(prepared, 500, "Travail", "").operationId)
        // load returns the stored draft, which the edit above left without an id, so this prepare
        // issues a new id.
        val again = controller.prepare(controller.load("tech", "2026-03-02")!!)
        assertTrue(again.operationId != prepared.operationId)
        // Acknowledging the submission removes the stored draft, so load then finds nothing.
        controller.acknowledge(again)
        assertNull(controller.load("tech", "2026-03-02"))
    }
}
