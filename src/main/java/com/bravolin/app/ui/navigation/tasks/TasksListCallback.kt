/*
 * Actions a task row reports to its owner: open, edit and delete.
 */
package com.bravolin.app.ui.navigation.tasks

import com.bravolin.app.data.models.ClientTask

interface TasksListCallback {
    fun itemClicked(task: ClientTask)
    fun editClicked(task: ClientTask)
    fun deleteClicked(task: ClientTask)
}
