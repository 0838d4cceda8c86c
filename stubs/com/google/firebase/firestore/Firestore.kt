// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here serves:
// the members this app calls, over documents kept in memory. A listener gets the current state when it
// is added and again after each write that touches it, at once on the writing thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.completedTask

/**
 * Keeps every document in one map from slash path to field map; each write runs all registered
 * listeners, which re-read that map, and a query listener compares its current window with the
 * previous one to report added, modified and removed documents.
 */
class FirebaseFirestore private constructor() {
    internal val documents = mutableMapOf<String, Map<String, Any?>>()
    private val listeners = mutableListOf<(String?) -> Unit>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun write(path: String, data: Map<String, Any?>) {
        documents[path] = data
        listeners.toList().forEach { it(path) }
    }

    /** Runs [onWrite] now with no path, then with the path of each write, until removed. */
    internal fun listen(onWrite: (String?) -> Unit): ListenerRegistration {
        listeners += onWrite
        onWrite(null)
        return ListenerRegistration { listeners -= onWrite }
    }

    /** Ends this instance: getInstance() hands out a new, empty one, and this one's listeners hear no more writes. */
    fun terminate(): Task<Void?> = completedTask {
        if (instance === this) instance = FirebaseFirestore()
        null
    }

    companion object {
        private var instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val order: List<Pair<String, Direction>> = emptyList(),
    private val max: Long = Long.MAX_VALUE
) {
    enum class Direction(internal val sign: Int) { ASCENDING(1), DESCENDING(-1) }

    fun orderBy(field: String, direction: Direction) = Query(db, path, order + (field to direction), max)

    /**
     * Accepts any limit, zero and negative ones included, whereas Firestore rejects a limit that
     * is not positive with an IllegalArgumentException.
     */
    fun limit(limit: Long) = Query(db, path, order, limit)

    /** The documents that the query returns now: those with every ordered field, in order, up to the limit. */
    private fun window(): List<QueryDocumentSnapshot> = db.documents
        .filterKeys { it.substringBeforeLast('/') == path }
        .map { (docPath, data) -> QueryDocumentSnapshot(docPath.substringAfterLast('/'), data) }
        .filter { doc -> order.all { doc.data[it.first] != null } }
        .sortedWith { a, b ->
            @Suppress("UNCHECKED_CAST")
            order.map { (field, direction) ->
                direction.sign * compareValues(a.data[field] as Comparable<Any>, b.data[field] as Comparable<Any>)
            }.firstOrNull { it != 0 } ?: a.id.compareTo(b.id)
        }
        .take(max.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        var last = emptyMap<String, QueryDocumentSnapshot>()
        return db.listen { writtenPath ->
            val now = window()
            val changes = now.mapNotNull { doc ->
                when (last[doc.id]?.data) {
                    null -> DocumentChange(DocumentChange.Type.ADDED, doc)
                    doc.data -> null
                    else -> DocumentChange(DocumentChange.Type.MODIFIED, doc)
                }
            } + (last - now.map { it.id }.toSet()).values.map { DocumentChange(DocumentChange.Type.REMOVED, it) }
            last = now.associateBy { it.id }
            // The error argument is always null in this stub; real Firestore listeners can receive
            // a FirebaseFirestoreException instead of a snapshot.
            if (writtenPath == null || changes.isNotEmpty()) listener.onEvent(QuerySnapshot(changes), null)
        }
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id get() = path.substringAfterLast('/')

    fun get(): Task<DocumentSnapshot> = completedTask { snapshot() }

    fun set(data: Map<String, Any?>): Task<Void?> = completedTask {
        db.write(path, data.toMap())
        null
    }

    /** Dotted fields such as "timer.isRunning" write inside nested maps; the document must exist. */
    fun update(data: Map<String, Any?>): Task<Void?> = completedTask {
        val doc = db.documents[path] ?: throw FirebaseFirestoreException(
            "NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND
        )
        db.write(path, data.entries.fold(doc) { merged, (field, value) -> merged.with(field.split('.'), value) })
        null
    }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void?> =
        update((listOf(field, value) + moreFieldsAndValues).chunked(2).associate { (f, v) -> f as String to v })

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.listen { writtenPath -> if (writtenPath == null || writtenPath == path) listener.onEvent(snapshot(), null) }

    private fun snapshot() = DocumentSnapshot(id, db.documents[path])
}

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.with(keys: List<String>, value: Any?): Map<String, Any?> = this + (keys[0] to
    if (keys.size == 1) value else ((this[keys[0]] as? Map<String, Any?>) ?: emptyMap()).with(keys.drop(1), value))

open class DocumentSnapshot internal constructor(val id: String, open val data: Map<String, Any?>?) {
    fun exists() = data != null

    fun getString(field: String) = data?.get(field) as String?

    fun getBoolean(field: String) = data?.get(field) as Boolean?
}

class QueryDocumentSnapshot internal constructor(id: String, override val data: Map<String, Any?>) :
    DocumentSnapshot(id, data)

class QuerySnapshot internal constructor(val documentChanges: List<DocumentChange>)

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
