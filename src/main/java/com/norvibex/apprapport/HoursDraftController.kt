/*
 * Handles every change to a locally stored hours draft for one fixed actor. Each change first
 * reloads the stored draft through checkCurrent and requires it to equal the caller's copy. It
 * then builds the next value with copy and writes it with compareAndWrite, using the reloaded
 * value as the expected one, so a stale or concurrently changed draft fails instead of being
 * overwritten. Edits clear operationId, prepare assigns one before submission, and acknowledge
 * removes the draft afterwards.
 */
package com.norvibex.apprapport

import java.util.UUID

class HoursDraftController(
    private val actor: String,
    private val store: HoursDraftStore,
    private val clock: HoursClock,
) {
    init { require(actor.isNotBlank()) }

    fun load(owner: String, day: String): HoursDraft? =
        store.read(actor, owner, day)?.also { require(it.actor == actor && it.owner == owner && it.day == day) { "Brouillon d’un autre compte ou d’une autre journée." } }

    /**
     * Returns null when nothing is stored yet, and that null then serves as the expected value for
     * the first write.
     */
    private fun checkCurrent(draft: HoursDraft): HoursDraft? {
        require(draft.actor == actor)
        val current = load(draft.owner, draft.day)
        require(current == null || current == draft) { "Brouillon local modifié ; rechargez-le." }
        return current
    }

    fun edit(draft: HoursDraft, minutes: Int, category: String, comment: String): HoursDraft =
        editInput(draft, (minutes / 60).toString(), (minutes % 60).toString(), category, comment)

    fun editInput(draft: HoursDraft, hours: String, mins: String, category: String, comment: String): HoursDraft {
        val current = checkCurrent(draft)
        val h = hours.toIntOrNull()
        val m = mins.toIntOrNull()
        // Invalid input is kept as typed, but the stored minutes stay unchanged.
        val valid = h != null && m != null && h in 0..24 && m in 0..59 && h * 60 + m <= 1440
        val next = draft.copy(
            category = category,
            minutes = if (valid) h * 60 + m else draft.minutes,
            comment = comment,
            updatedAt = clock.now(),
            operationId = null,
            hoursInput = hours,
            minutesInput = mins,
        )
        check(store.compareAndWrite(current, next)) { "Brouillon modifié simultanément ; rechargez-le." }
        return next
    }

    fun editSchedule(draft: HoursDraft, details: Map<String, String>, category: String, comment: String): HoursDraft {
        val current = checkCurrent(draft)
        val safeDetails = details.toMap()
        val computed = scheduledMinutes(category, details)
        val next = draft.copy(category = category, minutes = computed ?: draft.minutes, comment = comment, updatedAt = clock.now(), operationId = null, details = safeDetails)
        check(store.compareAndWrite(current, next)) { "Brouillon modifié simultanément ; rechargez-le." }
        return next
    }

    fun prepare(draft: HoursDraft): HoursDraft {
        val current = checkCurrent(draft)
        // An existing operationId is kept, so repeated calls before acknowledgement reuse the same
        // identifier.
        val prepared = if (draft.operationId == null) draft.copy(updatedAt = clock.now(), operationId = UUID.randomUUID().toString()) else draft
        check(store.compareAndWrite(current, prepared)) { "Brouillon modifié simultanément ; rechargez-le." }
        return prepared
    }

    fun resumeAfterConflict(draft: HoursDraft, revision: Int, legacyGeneration: Int): HoursDraft {
        val current = checkCurrent(draft)
        require(revision >= 0 && legacyGeneration >= 0)
        // Clearing operationId means prepare must run again before the next attempt.
        val next = draft.copy(revision = revision, legacyGeneration = legacyGeneration, updatedAt = clock.now(), operationId = null)
        check(store.compareAndWrite(current, next)) { "Brouillon modifié simultanément ; rechargez-le." }
        return next
    }

    fun discard(owner: String, day: String) {
        // Removes without the equality check that the edit methods apply.
        store.remove(actor, owner, day)
    }

    fun acknowledge(submitted: HoursDraft) {
        // Only a draft that has been prepared, and so carries an operationId, may be acknowledged.
        require(submitted.actor == actor && submitted.operationId != null)
        store.removeIfUnchanged(submitted)
    }
}
