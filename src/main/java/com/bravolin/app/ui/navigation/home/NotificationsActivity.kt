/*
 * Shows a live list of notifications read from a Firestore query, with a progress bar until the
 * first snapshot or error arrives. onCreate hides the list, wires the RecyclerView and registers a
 * snapshot listener. Each snapshot rebuilds allNotifications, marks unseen entries as seen, sorts
 * them and hands them to the adapter. The registration is removed in onDestroy. "Clear all" only
 * sends a delete update per id, so the list on screen changes only when the listener delivers a
 * new snapshot.
 */
package com.bravolin.app.ui.navigation.home

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.bravolin.app.R
import com.bravolin.app.data.firebase.FirebaseHelper
import com.bravolin.app.data.models.Notification
import com.bravolin.app.ui.general.notifications.NotificationsAdapter

import kotlinx.android.synthetic.main.activity_notifications.*

import org.koin.android.ext.android.inject

class NotificationsActivity : AppCompatActivity() {

    private val firebaseHelper by inject<FirebaseHelper>()
    /**
     * Replaced on every snapshot, so "clear all" always works on the latest list received.
     */
    private var allNotifications = mutableListOf<Notification>()
    /**
     * Starts empty and is filled only through setItems once a snapshot arrives.
     */
    private var notificationsAdapter = NotificationsAdapter(mutableListOf())
    private var registration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        // Shows the progress bar until the listener calls back, whether with data or an error.
        setMainViewsVisibility(false)
        setUpRecyclerView()
        requestNotifications()

        btnClearAll.setOnClickListener {
            clearAllNotifications()
        }

        btnBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun clearAllNotifications() {
        val builder = AlertDialog.Builder(this)

        builder.setMessage("Are you sure you want to clear all notifications?")
            .setPositiveButton("Yes"){ _, _ ->
                allNotifications.forEach {
                    // Each notification gets its own update call, so an empty list sends nothing
                    // and the dialog just closes.
                    firebaseHelper.updateNotificationToDeleted(it.id)
                }
            }
            .setNegativeButton("No"){dialog,_ ->
                dialog.dismiss()
            }
            .show()
    }

    private fun setMainViewsVisibility(visibility: Boolean) {
        // INVISIBLE rather than GONE, so the list and the progress bar keep their layout space
        // while toggling.
        rvNotifications.visibility = if (visibility) View.VISIBLE else View.INVISIBLE
        progressBar.visibility = if (visibility) View.INVISIBLE else View.VISIBLE
    }

    private fun setUpRecyclerView() {
        rvNotifications.setHasFixedSize(true)
        rvNotifications.adapter = notificationsAdapter
        rvNotifications.layoutManager = LinearLayoutManager(this)
    }

    private fun requestNotifications() {
        registration = firebaseHelper.getUserNotifications().addSnapshotListener{ querySnapshot, firebaseFirestoreException ->
            firebaseFirestoreException?.let {
                handleFailure(it)
                return@addSnapshotListener
            }

            querySnapshot?.let {
                handleNotificationsReceived(it)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops snapshot callbacks from reaching an activity that has been destroyed.
        registration?.remove()
    }

    private fun handleNotificationsReceived(querySnapshot: QuerySnapshot) {
        allNotifications = getAllNotifications(querySnapshot)
        // Sorts in place by Notification's natural ordering, which sort() requires it to define.
        allNotifications.sort()
        notificationsAdapter.setItems(allNotifications)
        setMainViewsVisibility(true)
    }

    private fun getAllNotifications(querySnapshot: QuerySnapshot): MutableList<Notification> {
        val notifications = mutableListOf<Notification>()
        for(doc in querySnapshot){
            val notification = doc.toObject(Notification::class.java)
            notifications.add(notification)

            // The id comes from the document rather than the mapped fields, so later updates by id
            // reach this document.
            notification.id = doc.id

            // Only unseen notifications cause a write, so reading an already-seen list sends no
            // updates.
            if(!notification.isSeen) {
                firebaseHelper.updateNotificationToSeen(doc.id)
            }
        }
        return notifications
    }

    /**
     * With a null message no toast is shown, but the list is still revealed so the progress bar
     * stops.
     */
    private fun handleFailure(exception: Exception) {
        exception.message?.let {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }

        setMainViewsVisibility(true)
    }

}
