// Stand-in for FirebaseStorage, StorageReference and UploadTask: file bytes kept in memory by
// path, used because the real package isn't served here.
package com.google.firebase.storage

import android.app.ActivityThread
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

/** [task] gives the uploaded bytes, or fails when the file could not be read. */
class UploadTask internal constructor(val task: Task<ByteArray>)

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    fun child(pathString: String) =
        StorageReference(storage, listOf(path, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** Reads the whole file now (a file path or, for other schemes, the app's ContentResolver). */
    fun putFile(uri: Uri): UploadTask {
        val bytes = try {
            if (uri.scheme == null || uri.scheme == "file") File(uri.path!!).readBytes()
            else ActivityThread.currentApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        } catch (e: Exception) {
            return UploadTask(Tasks.forException(e))
        }
        storage.files[path] = bytes
        return UploadTask(Tasks.forResult(bytes.copyOf()))
    }
}

class FirebaseStorage private constructor() {
    internal val files = HashMap<String, ByteArray>()

    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}
