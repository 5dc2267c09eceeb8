// Stand-in for Query, CollectionReference and DocumentReference of the in-memory document store,
// used because the real package isn't served here.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean>
) {
    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = Mapper.encode(value)
        // The field name is used as one literal top-level key in this stub, whereas Firestore
        // reads a dotted name as a path into nested maps.
        return Query(db, path, filters + listOf { doc: Map<String, Any?> -> Mapper.same(doc[field], wanted) })
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val wanted = Mapper.encode(value)
        return Query(db, path, filters + listOf { doc: Map<String, Any?> ->
            (doc[field] as? List<*>)?.any { Mapper.same(it, wanted) } == true
        })
    }

    /**
     * Gives an already finished Task built from the current store, unlike Firestore, whose get
     * completes later, so callers here can read result at once.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.listen(path, ::snapshot, listener)

    private fun snapshot() = QuerySnapshot(
        db.documents(path)
            .filter { (_, data) -> filters.all { it(data) } }
            .map { (docPath, data) -> QueryDocumentSnapshot(DocumentReference(db, docPath), data) }
    )
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) :
    Query(db, path, emptyList()) {

    fun document(documentPath: String) = DocumentReference(db, "$path/${documentPath.trim('/')}")

    /** Stores [data] (a model object or a map) under a new random 20-character id. */
    fun add(data: Any): Task<DocumentReference> {
        val ref = document((1..20).map { ID_CHARS.random() }.joinToString(""))
        ref.set(data)
        return Tasks.forResult(ref)
    }

    private companion object {
        val ID_CHARS = ('a'..'z') + ('A'..'Z') + ('0'..'9')
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(db, "$path/${collectionPath.trim('/')}")

    /** Every source reads the same in-memory store. */
    @Suppress("UNUSED_PARAMETER")
    fun get(source: Source = Source.DEFAULT): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Any): Task<Void> {
        db.write(path, Mapper.toMap(data))
        return done()
    }

    /** Merges the given top-level fields; fails when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> {
        val old = db.read(path)
            ?: return Tasks.forException(FirebaseFirestoreException("No document to update: $path"))
        db.write(path, old + Mapper.toMap(data))
        return done()
    }

    fun delete(): Task<Void> {
        db.write(path, null)
        return done()
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.listen(path, ::snapshot, listener)

    private fun snapshot() = DocumentSnapshot(this, db.read(path))
}
