// Stand-in for DocumentSnapshot, QueryDocumentSnapshot and QuerySnapshot of the in-memory
// document store, used because the real package isn't served here.
package com.google.firebase.firestore

/** [data] is null when the document does not exist. */
open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val data: Map<String, Any?>?
) {
    val id: String get() = reference.id

    fun exists() = data != null

    /** A fresh object built from the stored fields, or null when the document does not exist. */
    open fun <T> toObject(cls: Class<T>): T? = data?.let { Mapper.toObject(it, cls) }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, data: Map<String, Any?>) :
    DocumentSnapshot(reference, data) {
    override fun <T> toObject(cls: Class<T>): T = super.toObject(cls)!!
}

class QuerySnapshot internal constructor(private val docs: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = docs
    val isEmpty: Boolean get() = docs.isEmpty()

    fun size() = docs.size

    override fun iterator() = docs.iterator()
}
