/*
 * Binds ClientTask items to task rows and passes the same TasksListCallback to every view holder
 * on each bind.
 */
package com.bravolin.app.ui.navigation.tasks

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bravolin.app.R
import com.bravolin.app.data.models.ClientTask

class TasksAdapter(private var items: List<ClientTask>, private var taskListCallback: TasksListCallback): RecyclerView.Adapter<TasksViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TasksViewHolder =
        TasksViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.task_item, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: TasksViewHolder, position: Int) {
        holder.bind(items[position], taskListCallback)
    }

    /**
     * Replaces the list reference rather than copying it, then rebinds every row.
     */
    fun setItems(tasks: List<ClientTask>){
        items = tasks
        notifyDataSetChanged()
    }

}
