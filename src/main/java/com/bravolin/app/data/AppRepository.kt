/*
 * Keeps the app-wide task list and current client in one singleton and pushes them to registered
 * observers. Callers set tasks or client, then call the matching notify method. deleteTask calls
 * Firebase and notifies observers when that call completes.
 */
package com.bravolin.app.data

import com.bravolin.app.data.firebase.FirebaseHelper
import com.bravolin.app.data.models.Client
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.utils.isSameMonth

import java.util.Date

import org.koin.core.KoinComponent
import org.koin.core.inject

object AppRepository : KoinComponent {

    /**
     * Resolved lazily from Koin on first use, so a binding must exist before deleteTask runs.
     */
    private val firebaseHelper: FirebaseHelper by inject()

    private val taskObservers = mutableListOf<TasksObserver>()
    private val clientObservers = mutableListOf<ClientObserver>()
    var tasks = mutableListOf<ClientTask>()
    var client: Client? = null

    fun registerTasksObserver(observer: TasksObserver) {
        taskObservers.add(observer)
    }

    fun unRegisterTasksObserver(observer: TasksObserver) {
        taskObservers.remove(observer)
    }

    fun notifyTaskObservers() {
        for (observer in taskObservers) {
            observer.tasksUpdated(tasks)
        }
    }

    fun registerClientObserver(observer: ClientObserver) {
        clientObservers.add(observer)
    }

    fun unRegisterClientObserver(observer: ClientObserver) {
        clientObservers.remove(observer)
    }

    fun removeAllObservers() {
        clientObservers.clear()
        taskObservers.clear()
    }

    fun notifyClientObservers() {
        for (observer in clientObservers) {
            // A null client skips every observer.
            client?.let {
                observer.clientUpdated(it)
            }
        }
    }

    fun deleteTask(task: ClientTask) {
        // Fires on success and failure alike.
        firebaseHelper.deleteTask(task.id).addOnCompleteListener {
            notifyTaskObservers()
        }
    }

    // Next sequence number for a task created in the month of taskDate
    fun getTaskNumber(taskDate: Date): Int {
        // Starts at 1 and adds one for each task in the same month: an empty list gives 1, and two
        // matches give 3.
        var number = 1
        for (task in tasks) {
            if (isSameMonth(task.creationDate, taskDate))
                ++number
        }
        return number
    }
}
