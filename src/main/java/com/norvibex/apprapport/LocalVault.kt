/*
 * A per-account folder of JSON files in the app's private storage. read gives an empty map for a
 * missing file; write replaces the file through a temporary copy.
 */
package com.norvibex.apprapport

import android.content.Context
import java.io.File
import org.json.JSONObject

class LocalVault(context: Context, private val uid: String) : HoursVault {
    val directory = File(context.filesDir, "vault/" + encode(uid)).apply { mkdirs() }

    private fun file(name: String) = File(directory, "$name.json")

    override fun read(name: String): Map<String, Any?> =
        file(name).takeIf { it.exists() }?.let { toRow(JSONObject(it.readText())) }.orEmpty()

    override fun write(name: String, value: Map<String, Any?>) {
        val temp = File(directory, "$name.json.tmp")
        temp.writeText(JSONObject(value).toString())
        check(temp.renameTo(file(name))) { "Enregistrement local impossible." }
    }

    override fun remove(name: String) { file(name).delete() }

    override fun belongsTo(uid: String) = this.uid == uid
}

/** Hours drafts kept in a vault, one file per actor, owner and day. */
class VaultHoursDraftStore(private val vault: HoursVault) : HoursDraftStore {
    private fun name(actor: String, owner: String, day: String) = "hours-" + encode("$actor|$owner|$day")

    override fun read(actor: String, owner: String, day: String): HoursDraft? =
        vault.read(name(actor, owner, day))?.takeIf { it.isNotEmpty() }?.let { draft ->
            HoursDraft(text(draft, "id"), text(draft, "actor"), text(draft, "owner"), text(draft, "day"), text(draft, "category"),
                number(draft, "minutes"), text(draft, "comment"), number(draft, "revision"), number(draft, "legacyGeneration"),
                (draft["updatedAt"] as Number).toLong(), draft["operationId"] as? String, text(draft, "hoursInput"),
                text(draft, "minutesInput"), row(draft, "details").mapValues { it.value.toString() })
        }

    override fun write(draft: HoursDraft) = vault.write(name(draft.actor, draft.owner, draft.day), mapOf(
        "id" to draft.id, "actor" to draft.actor, "owner" to draft.owner, "day" to draft.day, "category" to draft.category,
        "minutes" to draft.minutes, "comment" to draft.comment, "revision" to draft.revision,
        "legacyGeneration" to draft.legacyGeneration, "updatedAt" to draft.updatedAt, "operationId" to draft.operationId,
        "hoursInput" to draft.hoursInput, "minutesInput" to draft.minutesInput, "details" to draft.details,
    ))

    override fun compareAndWrite(expected: HoursDraft?, updated: HoursDraft): Boolean {
        if (read(updated.actor, updated.owner, updated.day) != expected) return false
        write(updated); return true
    }

    override fun remove(actor: String, owner: String, day: String) = vault.remove(name(actor, owner, day))

    override fun removeIfUnchanged(expected: HoursDraft): Boolean {
        if (read(expected.actor, expected.owner, expected.day) != expected) return false
        remove(expected.actor, expected.owner, expected.day); return true
    }
}

/** The clock that stamps hours drafts, in milliseconds. */
fun interface HoursClock { fun now(): Long }
