/*
 * Turns row actions into screens: a tap or edit opens the detail or edit activity for the task,
 * and delete asks for confirmation before TasksFragment.deleteTask runs.
 */
package com.bravolin.app.ui.navigation.tasks

import androidx.appcompat.app.AlertDialog
import com.bravolin.app.data.models.ClientTask

class TasksFragmentTaskListCallback(private val fragment: TasksFragment) : TasksListCallback {
    override fun itemClicked(task: ClientTask) {
        val context = fragment.context
        // context is null while the fragment is not attached, so the click is then ignored.
        if (context != null) {
            val intent = TaskDetailsActivity.getStartIntent(context, task)
            fragment.startActivity(intent)
        }
    }

    override fun editClicked(task: ClientTask) {
        val context = fragment.context
        if (context != null) {
            val intent = EditTaskActivity.getStartIntent(context, task)
            fragment.startActivity(intent)
        }
    }

    override fun deleteClicked(task: ClientTask) {
        val context = fragment.context
        if (context != null)
            // Only Yes deletes; No just closes the dialog and leaves the task.
            AlertDialog.Builder(context)
                .setMessage("Are you sure you want to delete this task?")
                .setPositiveButton("Yes"){ _, _ -> fragment.deleteTask(task) }
                .setNegativeButton("No"){dialog, _ -> dialog.dismiss()}
                .show()

    }
}
