/*
 * Receives the repository's full task list on each task-observer notification.
 */
package com.bravolin.app.data

import com.bravolin.app.data.models.ClientTask

interface TasksObserver {
    fun tasksUpdated(tasks: List<ClientTask>)
}
