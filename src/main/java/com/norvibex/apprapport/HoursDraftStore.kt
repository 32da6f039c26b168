/*
 * Keeps drafts by actor, owner and day, with compare-and-write and remove-if-unchanged against an
 * expected draft.
 */
package com.norvibex.apprapport

interface HoursDraftStore {
    fun read(actor: String, owner: String, day: String): HoursDraft?
    fun write(draft: HoursDraft)
    fun compareAndWrite(expected: HoursDraft?, updated: HoursDraft): Boolean
    fun remove(actor: String, owner: String, day: String)
    fun removeIfUnchanged(expected: HoursDraft): Boolean
}
