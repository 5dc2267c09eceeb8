/*
 * Firestore collection and Storage folder paths shared by FirebaseHelperImp.
 */
package com.bravolin.app.data.firebase

object FirestorePaths {

    const val tasksPath = "/tasks"
    const val clientsPath = "/clients"
    const val formsPath = "/forms"
    const val usersPath = "/users"

}
