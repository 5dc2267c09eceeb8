/*
 * Fills one favourites row with a task's title and content and sends taps to the selection
 * callback.
 */
package com.bravolin.app.ui.navigation.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravolin.app.R
import com.bravolin.app.data.models.ClientTask

class FavouritesViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    fun bind(clientTask: ClientTask, callback: FavouritesFragment.Callback) {
        setUpTaskDetails(clientTask, callback)
    }

    private fun setUpTaskDetails(clientTask: ClientTask, callback: FavouritesFragment.Callback) {
        // When the title is empty or whitespace only, the content is moved into the title view and
        // the content view is hidden.
        if (clientTask.title.isBlank()) {
            view.findViewById<TextView>(R.id.tvTitle).text = clientTask.content
            view.findViewById<TextView>(R.id.tvContent).visibility = View.GONE
        } else {
            // Display title and content both
            view.findViewById<TextView>(R.id.tvTitle).text = clientTask.title
            view.findViewById<TextView>(R.id.tvContent).text = clientTask.content
            // This reset is needed because a recycled holder may still have the content view
            // hidden from an earlier blank-title task.
            view.findViewById<TextView>(R.id.tvContent).visibility = View.VISIBLE
        }

        // The listener is replaced on every bind, so a tap reports the task from the most recent
        // bind.
        view.setOnClickListener {
            callback.onTaskSelected(clientTask)
        }
    }
}
