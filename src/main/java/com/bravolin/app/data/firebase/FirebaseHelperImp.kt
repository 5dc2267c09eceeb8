/*
 * Implements FirebaseHelper as the app's single route to Firebase: it builds Firestore queries and
 * document references, reads and writes documents in the tasks, clients, forms and users
 * collections, and uploads images to Firebase Storage. Each method gets the default Firestore or
 * Storage instance, follows a path from FirestorePaths, and hands back either a Query or
 * DocumentReference that does nothing until the caller gets or listens, or a Task or UploadTask
 * that is already running. Several methods scope their work to the signed-in client or user by
 * reading ids from the injected PreferenceHelper on every call, so those ids must be stored first.
 * Notifications live in a subcollection under each user's document. The class keeps no state of
 * its own beyond that injected helper.
 */
package com.bravolin.app.data.firebase

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.Notification
import com.bravolin.app.data.models.TaskStatus
import com.bravolin.app.data.models.UserType
import com.bravolin.app.data.preference.PreferenceHelper
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.UUID

class FirebaseHelperImp : FirebaseHelper, KoinComponent {

    /**
     * Koin resolves this lazily on first use, so a PreferenceHelper binding must be registered
     * before any method that reads the current client or user id runs.
     */
    private val preferenceHelper: PreferenceHelper by inject()

    /**
     * Returns the pending instance-id Task; the token is read from its InstanceIdResult once it
     * completes.
     */
    override fun retrieveCurrentInstanceToken(): Task<InstanceIdResult> {
        return FirebaseInstanceId.getInstance().instanceId
    }

    /**
     * Keeps only tasks whose "client_id" equals the stored current client id. The id is read on
     * each call, so switching clients affects queries built afterwards, not ones already held.
     */
    override fun getClientTasks(): Query {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.tasksPath)
            .whereEqualTo(
                "client_id",
                preferenceHelper.getCurrentClientId()
            )
    }

    /**
     * Points at the clients document named by the stored current client id; nothing is read until
     * the caller gets or listens.
     */
    override fun getClient(): DocumentReference {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.clientsPath)
            .document(preferenceHelper.getCurrentClientId())
    }

    override fun getAllClientTasks(): Query {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.tasksPath)
    }

    override fun getAllClients(): Query {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.clientsPath)
    }

    /**
     * Matches tasks whose "assignee_ids" array contains the current user id, so a task assigned to
     * three users shows up for each of the three.
     */
    override fun getAssignedTasks(): Query {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.tasksPath)
            .whereArrayContains(
                "assignee_ids",
                preferenceHelper.getCurrentUserId()
            )
    }

    /**
     * Reads the same document getClient() points at, but once, returning a snapshot Task instead
     * of a reference.
     */
    override fun getDesignSizes(): Task<DocumentSnapshot> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.clientsPath)
            .document(preferenceHelper.getCurrentClientId())
            .get()
    }

    override fun getClientDesignSizes(clientId: String): Task<DocumentSnapshot> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.clientsPath)
            .document(clientId)
            .get()
    }

    /**
     * add lets Firestore generate the document id; the new id is on the returned
     * DocumentReference, not on the passed task.
     */
    override fun addNewTask(task: ClientTask): Task<DocumentReference> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.tasksPath)
            .add(task)
    }

    /**
     * set replaces the whole document at task.id with the task's fields, so any stored field the
     * object lacks is removed; task.id must name the target document.
     */
    override fun updateTask(task: ClientTask): Task<Void> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.tasksPath)
            .document(task.id)
            .set(task)
    }

    override fun deleteTask(taskId: String): Task<Void> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.tasksPath)
            .document(taskId)
            .delete()
    }

    /**
     * Changes only "client_status", to the IN_PROGRESS enum name; update fails if no document has
     * this id.
     */
    override fun notifyAdminWith(taskId: String): Task<Void> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.tasksPath)
            .document(taskId)
            .update(mutableMapOf("client_status" to TaskStatus.IN_PROGRESS.name))
    }

    override fun getTeamMembers(): Query {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .whereEqualTo(
                "user_type", UserType.TEAM_MEMBER
            )
    }

    /**
     * Both equality filters must hold at once; an empty snapshot means no user matched.
     */
    override fun getUserByUsernameAndPassword(
        username: String,
        password: String
    ): Task<QuerySnapshot> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .whereEqualTo("username", username)
            .whereEqualTo("password", password)
            .get()
    }

    /**
     * Same single-field update as notifyAdminWith, but sets the DONE name.
     */
    override fun markTaskAsDone(taskId: String): Task<Void> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.tasksPath)
            .document(taskId)
            .update(mutableMapOf("client_status" to TaskStatus.DONE.name))
    }

    override fun getAllTeamLeaders(): Query {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .whereEqualTo(
                "user_type", UserType.TEAM_LEADER.name
            )
    }

    override fun getAllTeamMembers(): Query {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .whereEqualTo(
                "user_type", UserType.TEAM_MEMBER.name
            )
    }

    /**
     * The map is stored as given, so its keys must match the fields other queries filter on, such
     * as "user_type" and "client_id".
     */
    override fun createNewUser(data: MutableMap<String, Any>): Task<DocumentReference> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .add(data)
    }

    /**
     * Each upload gets a fresh random UUID name under the users folder, so uploading the same file
     * twice creates two separate objects; the download URL must be fetched from the finished
     * upload's reference.
     */
    override fun uploadUserImage(resultUrl: Uri): UploadTask {
        return FirebaseStorage.getInstance()
            .reference.child(FirestorePaths.usersPath)
            .child(UUID.randomUUID().toString())
            .putFile(resultUrl)
    }

    /**
     * update writes only the given keys and leaves the rest of the document, and fails if the
     * document does not exist.
     */
    override fun updateUser(id: String, data: MutableMap<String, Any>): Task<Void> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .document(id)
            .update(data)
    }

    override fun getAllUsers(): Query {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
    }

    override fun createNewClient(data: MutableMap<String, Any>): Task<DocumentReference> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.clientsPath)
            .add(data)
    }

    override fun uploadClientImage(cropUrl: Uri): UploadTask {
        return FirebaseStorage.getInstance()
            .reference.child(FirestorePaths.clientsPath)
            .child(UUID.randomUUID().toString())
            .putFile(cropUrl)
    }

    override fun updateClient(id: String, updates: MutableMap<String, Any>): Task<Void> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.clientsPath)
            .document(id)
            .update(updates)
    }

    /**
     * Same as getClient() but for an explicit id instead of the stored current client id.
     */
    override fun getClient(id: String): DocumentReference {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.clientsPath)
            .document(id)
    }

    /**
     * One-off read; getUserInfo below returns the reference instead, for callers that want live
     * updates.
     */
    override fun getUserInfoOnce(userId: String): Task<DocumentSnapshot> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .document(userId)
            .get()
    }

    override fun getUserInfo(userId: String): DocumentReference {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .document(userId)
    }

    /**
     * Each named field is replaced by the given list, not appended to.
     */
    override fun updateUserInfo(userId: String, updates: MutableMap<String, List<String>>): Task<Void> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .document(userId)
            .update(updates)
    }

    /**
     * Writes into the "notifications" subcollection of the recipient's own user document, so any
     * user can be targeted by id, not only the current one.
     */
    override fun createNewNotification(
        userId: String,
        message: Notification
    ): Task<DocumentReference> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .document(userId)
            .collection("notifications")
            .add(message)
    }

    /**
     * Equality on "is_deleted" skips documents that lack the field, so a notification only appears
     * here if it was written with is_deleted set to false.
     */
    override fun getUserNotifications(): Query {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .document(preferenceHelper.getCurrentUserId())
            .collection("notifications")
            .whereEqualTo("is_deleted", false)
    }

    override fun getClientUsers(clientId: String): Task<QuerySnapshot> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .whereEqualTo("client_id", clientId)
            .get()
    }

    /**
     * Compares "user_type" with the ADMIN enum name string, the same form getAllTeamLeaders and
     * getAllTeamMembers use.
     */
    override fun getAdminUsers(): Task<QuerySnapshot> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .whereEqualTo("user_type", UserType.ADMIN.name)
            .get()
    }

    /**
     * The update's Task is not returned, so callers get no completion or failure signal for
     * marking this notification seen.
     */
    override fun updateNotificationToSeen(notificationId: String) {
        FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .document(preferenceHelper.getCurrentUserId())
            .collection("notifications")
            .document(notificationId)
            .update(mutableMapOf("is_seen" to true))
    }

    override fun getTaskById(id: String): Task<DocumentSnapshot> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.tasksPath)
            .document(id)
            .get()
    }

    /**
     * Several forms can share one email; all of them come back in the snapshot.
     */
    override fun getFormsByEmail(email: String): Task<QuerySnapshot> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.formsPath)
            .whereEqualTo("email", email)
            .get()
    }

    override fun createForm(data: Map<String, Any>): Task<DocumentReference> {
        return FirebaseFirestore.getInstance()
            .collection(FirestorePaths.formsPath)
            .add(data)
    }

    /**
     * Soft delete: setting is_deleted to true drops the notification from getUserNotifications
     * while the document itself stays.
     */
    override fun updateNotificationToDeleted(id: String) {
        FirebaseFirestore.getInstance()
            .collection(FirestorePaths.usersPath)
            .document(preferenceHelper.getCurrentUserId())
            .collection("notifications")
            .document(id)
            .update(mutableMapOf("is_deleted" to true))
    }

}
