package com.bravolin.app.ui.general.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravolin.app.R
import com.bravolin.app.data.models.Notification
import com.bravolin.app.utils.DateTimeHelper

/**
 * Shows notifications in the order given.
 */
class NotificationsAdapter(private var items: List<Notification>) :
    RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder>() {

    class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NotificationViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.notification_item, parent, false)
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val notification = items[position]
        with(holder.itemView) {
            findViewById<TextView>(R.id.tvHeader).text = notification.header
            findViewById<TextView>(R.id.tvBody).text = notification.body
            findViewById<TextView>(R.id.tvDate).text = DateTimeHelper.dateToString(notification.date) +
                    "   " + DateTimeHelper.timeToString(notification.date)
        }
    }

    fun setItems(notifications: List<Notification>) {
        items = notifications
        notifyDataSetChanged()
    }
}
