// Stand-in for FirebaseFirestore, Source, EventListener, ListenerRegistration and
// FirebaseFirestoreException: an in-memory document store, used because the real package isn't
// served here.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseFirestoreException(message: String) : Exception(message)

enum class Source { DEFAULT, SERVER, CACHE }

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

/** A finished write: a successful Task whose result is null. */
@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
internal fun done(): Task<Void> = Tasks.forResult(null)

fun interface ListenerRegistration {
    fun remove()
}

/**
 * Documents are kept by full path ("users/u1", "users/u1/notifications/n1") in a sorted map, so
 * the documents of one collection come out ordered by id. Stored maps are never mutated: every
 * write puts a new map, so snapshots can share them.
 */
class FirebaseFirestore private constructor() {
    private val docs = TreeMap<String, Map<String, Any?>>()
    private val registrations = mutableListOf<Registration<*>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath.trim('/'))

    /** Empties the whole store and drops every listener, including calls already posted. */
    fun clearPersistence(): Task<Void> {
        // Firestore clears only its local cache; this erases every document.
        docs.clear()
        registrations.clear()
        return done()
    }

    internal fun read(path: String): Map<String, Any?>? = docs[path]

    internal fun documents(collectionPath: String) =
        docs.filterKeys { it.substringBeforeLast('/') == collectionPath }

    /** Puts [data] at [path] (null deletes it), then notifies the document's and its collection's listeners. */
    internal fun write(path: String, data: Map<String, Any?>?) {
        if (data == null) docs.remove(path) else docs[path] = data
        val parent = path.substringBeforeLast('/')
        // Collection listeners fire on every write, even with their query result unchanged;
        // Firestore sends no such event.
        registrations.filter { it.path == path || it.path == parent }.forEach { it.fire() }
    }

    internal fun <T> listen(path: String, snapshot: () -> T, listener: EventListener<T>): ListenerRegistration =
        Registration(path, snapshot, listener).also { registrations.add(it); it.fire() }

    private inner class Registration<T>(
        val path: String,
        val snapshot: () -> T,
        val listener: EventListener<T>
    ) : ListenerRegistration {
        /** Takes the snapshot now and delivers it on the main looper, unless removed by then. */
        fun fire() {
            val value = snapshot()
            Handler(Looper.getMainLooper()).post { if (this in registrations) listener.onEvent(value, null) }
        }

        override fun remove() {
            registrations.remove(this)
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}
