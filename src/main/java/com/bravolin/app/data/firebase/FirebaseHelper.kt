/*
 * Declares the Firestore, Storage and instance-ID operations the data layer depends on, and
 * AppRepository receives an implementation through Koin. Query and DocumentReference results let
 * callers attach their own reads or listeners. Task and UploadTask results are one-shot
 * asynchronous operations that complete or fail.
 */
package com.bravolin.app.data.firebase

import android.net.Uri

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.storage.UploadTask
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.Notification

/**
 * Firebase access layer; methods return a Firestore Query, DocumentReference or Task, so callers
 * handle task failure.
 */
interface FirebaseHelper {
    fun getAllTeamMembers(): Query
    fun getAllTeamLeaders(): Query
    fun getAllUsers(): Query
    fun getAssignedTasks(): Query
    fun getTeamMembers(): Query
    fun createNewUser(data: MutableMap<String, Any>): Task<DocumentReference>
    fun updateUser(id: String, data: MutableMap<String, Any>): Task<Void>
    fun addNewTask(task: ClientTask): Task<DocumentReference>
    fun getTaskById(id: String): Task<DocumentSnapshot>
    fun getAllClientTasks(): Query
    fun getClientTasks(): Query
    /**
     * AppRepository.deleteTask waits on this Task before notifying task observers.
     */
    fun deleteTask(taskId: String): Task<Void>
    fun updateTask(task: ClientTask): Task<Void>
    fun markTaskAsDone(taskId: String): Task<Void>
    /**
     * Returns a reference rather than a read, so the caller chooses between a listener and a
     * single get; getUserInfoOnce returns the result of a single read instead.
     */
    fun getUserInfo(userId: String): DocumentReference
    fun getUserInfoOnce(userId: String): Task<DocumentSnapshot>
    fun createNewClient(data: MutableMap<String, Any>): Task<DocumentReference>
    fun updateClient(id: String, updates: MutableMap<String, Any>): Task<Void>
    fun getClient(): DocumentReference
    /**
     * Unlike the other update methods, the values here are string lists.
     */
    fun updateUserInfo(userId: String, updates: MutableMap<String, List<String>>): Task<Void>
    fun getAllClients(): Query
    fun getClientUsers(clientId: String): Task<QuerySnapshot>
    fun uploadUserImage(resultUrl: Uri): UploadTask
    fun uploadClientImage(cropUrl: Uri): UploadTask
    /**
     * Returns nothing, so callers cannot observe whether this call or updateNotificationToDeleted
     * succeeded.
     */
    fun updateNotificationToSeen(notificationId: String)
    fun updateNotificationToDeleted(id: String)
    fun createNewNotification(userId: String, message: Notification): Task<DocumentReference>
    fun getUserNotifications(): Query
    fun getUserByUsernameAndPassword(username: String, password: String): Task<QuerySnapshot>
    fun getDesignSizes(): Task<DocumentSnapshot>
    fun getClientDesignSizes(clientId: String): Task<DocumentSnapshot>
    fun createForm(data: Map<String, Any>): Task<DocumentReference>
    fun getFormsByEmail(email: String): Task<QuerySnapshot>
    fun notifyAdminWith(taskId: String): Task<Void>
    fun getAdminUsers(): Task<QuerySnapshot>
    fun retrieveCurrentInstanceToken(): Task<InstanceIdResult>
    /**
     * Overload of the parameterless getClient that takes an explicit id.
     */
    fun getClient(id: String): DocumentReference
}
