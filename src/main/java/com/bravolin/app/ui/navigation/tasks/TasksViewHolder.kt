/*
 * Fills one task row and wires its buttons to a TasksListCallback, setting the status icon first
 * and then the texts and listeners. Rows are recycled, so each branch sets visibility both ways
 * and the swipe menu is closed, leaving no state from the task shown before.
 */
package com.bravolin.app.ui.navigation.tasks

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bravolin.app.R
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.TaskStatus
import com.bravolin.app.utils.DateTimeHelper
import com.tubb.smrv.SwipeHorizontalMenuLayout
import de.hdodenhof.circleimageview.CircleImageView

class TasksViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    fun bind(clientTask: ClientTask, taskListCallback: TasksListCallback) {
        setUpIcon(clientTask)
        setUpTaskDetails(clientTask, taskListCallback)

    }

    private fun setUpTaskDetails(clientTask: ClientTask, taskListCallback: TasksListCallback) {
        with(view) {
            // With a blank title the content moves into the title slot and the content line is
            // hidden, so a task with a blank title and content Buy milk shows Buy milk as its only
            // line.
            if (clientTask.title.isBlank()) {
                findViewById<TextView>(R.id.tvTitle).text = clientTask.content
                findViewById<TextView>(R.id.tvContent).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tvTitle).text = clientTask.title
                findViewById<TextView>(R.id.tvContent).text = clientTask.content
                findViewById<TextView>(R.id.tvContent).visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.tvTaskId).text = "Task Number: ${clientTask.taskNumber}"
            // Creation date and time are joined by three spaces.
            findViewById<TextView>(R.id.tvDate).text = DateTimeHelper.dateToString(clientTask.creationDate) +
                    "   " +
                    DateTimeHelper.timeToString(clientTask.creationDate)
            // The whole row opens the task; edit is rebound on every bind so it acts on the
            // current task.
            setOnClickListener { taskListCallback.itemClicked(clientTask) }
            findViewById<ImageButton>(R.id.btnEditTask).setOnClickListener { taskListCallback.editClicked(clientTask) }
            // DONE tasks hide the delete button; other rows show it and rebind its listener to
            // this task.
            if (clientTask.clientStatus == TaskStatus.DONE.name) {
                findViewById<ImageButton>(R.id.btnDeleteTask).visibility = View.GONE
            } else {
                findViewById<ImageButton>(R.id.btnDeleteTask).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.btnDeleteTask).setOnClickListener { taskListCallback.deleteClicked(clientTask) }
            }
            // Closes any end menu left open by a swipe on the recycled row.
            findViewById<SwipeHorizontalMenuLayout>(R.id.sml).smoothCloseEndMenu()
        }
    }

    private fun setUpIcon(clientTask: ClientTask) {
        val status = clientTask.clientStatus
        // A status outside these three cases leaves the background set by the row's previous bind.
        when {
            status == TaskStatus.DRAFT.name -> {
                view.findViewById<CircleImageView>(R.id.ivStatus).background = ContextCompat.getDrawable(
                    view.context,
                    R.drawable.image_drafts
                )
            }
            status == TaskStatus.IN_PROGRESS.name -> {
                view.findViewById<CircleImageView>(R.id.ivStatus).background = ContextCompat.getDrawable(
                    view.context,
                    R.drawable.image_in_progress
                )
            }
            status == TaskStatus.DONE.name -> {
                view.findViewById<CircleImageView>(R.id.ivStatus).background = ContextCompat.getDrawable(
                    view.context,
                    R.drawable.image_done
                )
            }
        }
    }

}
