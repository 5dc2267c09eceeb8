// Stand-in for FirebaseAuth, FirebaseUser and AuthResult: in-memory, with the accounts read from
// the in-memory "/users" collection, used because the real package isn't served here.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    /** Succeeds when a "/users" document has this email and password; its id becomes the uid. */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val match = FirebaseFirestore.getInstance().collection("/users")
            .whereEqualTo("email", email)
            .whereEqualTo("password", password)
            .get().result.firstOrNull()
            ?: return Tasks.forException(Exception("The email or the password is wrong"))
        val user = FirebaseUser(match.id)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
