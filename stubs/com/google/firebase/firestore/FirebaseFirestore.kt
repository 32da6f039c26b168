/*
 * Stand-in for Cloud Firestore (not served by any registry): documents live in memory, seeded from
 * the stand-in project data. Queries filter one collection's documents; snapshot listeners get a
 * first snapshot at once, then one on every write that changes their result, on the main thread.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import standin.StandInProject

class FirebaseFirestore private constructor() {
    fun collection(path: String) = CollectionReference(path)
    fun document(path: String) = DocumentReference(path)

    companion object {
        private val shared by lazy { FirebaseFirestore() }
        @JvmStatic fun getInstance(): FirebaseFirestore = shared
    }
}

fun interface EventListener<T> { fun onEvent(value: T?, error: FirebaseFirestoreException?) }

fun interface ListenerRegistration { fun remove() }

class FirebaseFirestoreException(message: String) : Exception(message)

private val main = Handler(Looper.getMainLooper())

/** Calls the listener with a first snapshot, then again whenever a write changes the snapshot's content. */
private fun <T> watch(read: () -> T, content: (T) -> Any?, listener: EventListener<T>): ListenerRegistration {
    var last: Any? = Unit
    var active = true
    val deliver = { if (active) { val snapshot = read(); val now = content(snapshot); if (now != last) { last = now; listener.onEvent(snapshot, null) } } }
    main.post(deliver)
    val stop = StandInProject.watch(deliver)
    return ListenerRegistration { active = false; stop() }
}

open class Query internal constructor(internal val path: String, private val filters: List<(Map<String, Any?>) -> Boolean>, private val max: Long?) {
    fun whereEqualTo(field: String, value: Any?) = Query(path, filters + { it[field] == value }, max)
    fun whereArrayContains(field: String, value: Any) = Query(path, filters + { (it[field] as? List<*>)?.contains(value) == true }, max)
    fun limit(limit: Long) = Query(path, filters, limit)

    private fun read() = QuerySnapshot(StandInProject.collection(path)
        .filter { (_, data) -> filters.all { it(data) } }
        .let { if (max != null) it.take(max.toInt()) else it }
        .map { (docPath, data) -> DocumentSnapshot(docPath.substringAfterLast('/'), data) })

    /**
     * Gives back a task that has already completed with the in-memory documents, whereas the real
     * Firestore get() completes later, once it has read the server or the local cache.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(read())
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = watch(::read, { s -> s.documents.map { it.id to it.data } }, listener)
}

class CollectionReference internal constructor(path: String) : Query(path, emptyList(), null) {
    val id: String get() = path.substringAfterLast('/')
    fun document(id: String) = DocumentReference("$path/$id")
}

class DocumentReference internal constructor(private val path: String) {
    val id: String get() = path.substringAfterLast('/')
    fun collection(name: String) = CollectionReference("$path/$name")
    private fun read() = DocumentSnapshot(id, StandInProject.documents[path])
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(read())
    /**
     * Only a Map is accepted here, and any other value fails the cast with ClassCastException,
     * whereas the real set() also maps a plain object's properties to fields.
     */
    @Suppress("UNCHECKED_CAST")
    fun set(data: Any): Task<Void> { StandInProject.write(path, data as Map<String, Any?>); return Tasks.forResult(null) }
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = watch(::read, { it.data }, listener)
}

class QuerySnapshot(val documents: List<DocumentSnapshot>)

class DocumentSnapshot(val id: String, val data: Map<String, Any?>?) {
    fun exists() = data != null
    fun get(field: String): Any? = data?.get(field)
}
