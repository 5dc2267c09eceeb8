/*
 * Shows one ClientTask, passed in through the launching Intent, as read-only fields, and lets the
 * user favourite, edit, delete or send the task on to admins. onCreate reads the parcelable extra
 * into task, then setupViews fills the layout and wires the click listeners. Each remote call
 * shows the progress bar and ends either in its own success handler or in handleFailure, and both
 * hide the bar again. Notifying admins runs as a chain: notifyAdminWith, then getAdminUsers, then
 * one client read, then one createNewNotification per admin document, with completion counted
 * through usersSend and usersToSend.
 */
package com.bravolin.app.ui.navigation.tasks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.QuerySnapshot
import com.bravolin.app.R
import com.bravolin.app.data.firebase.FirebaseHelper
import com.bravolin.app.data.models.Client
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.Notification
import com.bravolin.app.data.models.NotificationType
import com.bravolin.app.data.models.TaskStatus
import com.bravolin.app.data.models.TimingType
import com.bravolin.app.data.preference.PreferenceHelper
import com.bravolin.app.utils.DateTimeHelper
import com.bravolin.app.utils.toEditable

import org.koin.android.ext.android.getKoin

class TaskDetailsActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TASK = "EXTRA_TASK"

        /**
         * Puts the task into the Intent as a parcelable under EXTRA_TASK; onCreate reads it back
         * with the same key, so the key and the extra type must change together in both places.
         */
        fun getStartIntent(context: Context, task: ClientTask): Intent {
            val intent = Intent(context, TaskDetailsActivity::class.java)
            intent.putExtra(EXTRA_TASK, task)
            return intent
        }
    }

    /**
     * Both helpers are resolved from Koin on first access, not at construction, so they are looked
     * up the first time a Firebase call or the client id lookup runs.
     */
    private val firebaseHelper: FirebaseHelper by lazy { getKoin().get() }
    private val preferenceHelper: PreferenceHelper by lazy { getKoin().get() }
    /**
     * Stays null if the activity starts without the extra; the notify and delete paths then pass
     * an empty id through orEmpty.
     */
    internal var task: ClientTask? = null
    /**
     * Starts with an empty list and gets its items in setupViews before it is attached to the
     * RecyclerView.
     */
    private val designSizesAdapter = DesignSizesAdapter(mutableListOf(), false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_details)
        task = intent?.extras?.getParcelable(EXTRA_TASK)
        setupViews(task)
        setUpActionBar()
    }

    /**
     * All view binding and every listener except the back button sit inside task?.let, so a null
     * task leaves the layout at its XML defaults with no actions wired.
     */
    private fun setupViews(task: ClientTask?) {
        task?.let {
            findViewById<TextInputEditText>(R.id.etTitle).text = it.title.toEditable()
            // The title field is filled first and then read back, so a blank title hides its whole
            // container instead of showing an empty box.
            if (findViewById<TextInputEditText>(R.id.etTitle).text.isNullOrBlank()) {
                findViewById<TextInputLayout>(R.id.titleContainer).isVisible = false
            }
            findViewById<TextInputEditText>(R.id.etContent).text = it.content.toEditable()

            findViewById<TextInputEditText>(R.id.etNotes).text = it.notes.toEditable()
            if (findViewById<TextInputEditText>(R.id.etNotes).text.isNullOrBlank()) {
                findViewById<TextInputLayout>(R.id.notesContainer).isVisible = false
            }
            designSizesAdapter.setItems(it.designSizes)
            findViewById<RecyclerView>(R.id.rvDesignSizes).apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(this@TaskDetailsActivity)
                adapter = designSizesAdapter
            }

            // A SINGLE_DAY timing reads only details[0]; any other type is treated as a range,
            // with details[0] as the start and details[1] as the end, so a range needs at least
            // two entries or the indexing throws.
            if (it.timings.hasTimings) {
                if (it.timings.type == TimingType.SINGLE_DAY.name) {
                    findViewById<ConstraintLayout>(R.id.duration).isVisible = false
                    findViewById<ConstraintLayout>(R.id.singleDay).isVisible = true

                    val timing = it.timings.details[0]
                    findViewById<TextInputEditText>(R.id.etDate).text = DateTimeHelper.dateToString(timing.date).toEditable()
                    findViewById<TextInputEditText>(R.id.etTime).text = DateTimeHelper.timeToString(timing.time).toEditable()
                } else {
                    findViewById<ConstraintLayout>(R.id.singleDay).isVisible = false
                    findViewById<ConstraintLayout>(R.id.duration).isVisible = true

                    val timingFrom = it.timings.details[0]
                    val timingTo = it.timings.details[1]
                    findViewById<TextInputEditText>(R.id.etFromDate).text = DateTimeHelper.dateToString(timingFrom.date).toEditable()
                    findViewById<TextInputEditText>(R.id.etFromTime).text = DateTimeHelper.timeToString(timingFrom.time).toEditable()

                    findViewById<TextInputEditText>(R.id.etToDate).text = DateTimeHelper.dateToString(timingTo.date).toEditable()
                    findViewById<TextInputEditText>(R.id.etToTime).text = DateTimeHelper.timeToString(timingTo.time).toEditable()
                }
            } else {
                // Without timings, both the date header and the date details section are hidden.
                findViewById<ConstraintLayout>(R.id.Dates).isVisible = false
                findViewById<ConstraintLayout>(R.id.DatesDetails).isVisible = false
            }

            // The folder name is shown only when data has been uploaded; otherwise the whole
            // uploaded section is hidden.
            if (it.dataUploaded.isDataUploaded) {
                findViewById<TextInputEditText>(R.id.etFolderName).text = it.dataUploaded.folderName.toEditable()
            } else {
                findViewById<ConstraintLayout>(R.id.DateUploaded).isVisible = false
            }

            // A status string that matches none of the three names leaves the label and the notify
            // button at their layout defaults.
            when (it.clientStatus) {
                TaskStatus.DRAFT.name -> {
                    updateLabel(R.drawable.rounded_rectangle_drafts, R.string.draft_status)
                    findViewById<Button>(R.id.btnNotifyAdmin).isVisible = true
                }
                TaskStatus.IN_PROGRESS.name -> {
                    updateLabel(R.drawable.rounded_rectangle_in_progress, R.string.in_progress_status)
                    findViewById<Button>(R.id.btnNotifyAdmin).isVisible = false
                }
                TaskStatus.DONE.name -> {
                    updateLabel(R.drawable.rounded_rectangle_done, R.string.done_status)
                    findViewById<Button>(R.id.btnNotifyAdmin).isVisible = false
                }
            }
            // The listener is set for every status, but it can only fire when the button is
            // visible, which setupViews sets only for DRAFT.
            findViewById<Button>(R.id.btnNotifyAdmin).setOnClickListener {
                showNotifyAdminUser()
            }

            if (it.isFavourite) {
                findViewById<ImageButton>(R.id.btnFavourite).setImageResource(R.drawable.ic_star_filled)
            } else {
                findViewById<ImageButton>(R.id.btnFavourite).setImageResource(R.drawable.ic_star_outline)
            }

            // Passes the task as it was loaded here; setupViews runs only from onCreate, so edits
            // made in that screen are not redrawn here.
            findViewById<ImageButton>(R.id.btnEdit).setOnClickListener { _ ->
                val intent = EditTaskActivity.getStartIntent(this, it)
                startActivity(intent)
            }

            // The flag is flipped on the in-memory task before the write, and flipped back if the
            // write fails, so it keeps matching the icon.
            findViewById<ImageButton>(R.id.btnFavourite).setOnClickListener { _ ->
                it.isFavourite = !it.isFavourite
                // Hidden again by handleChangeFavouriteSuccess or handleFailure, whichever
                // callback runs.
                findViewById<ProgressBar>(R.id.progressBar).isVisible = true
                // Writes the whole task object with the flag already flipped, not just the
                // favourite field.
                firebaseHelper.updateTask(it)
                    .addOnSuccessListener { _ ->
                        handleChangeFavouriteSuccess(it.isFavourite)
                    }
                    .addOnFailureListener { exception ->
                        it.isFavourite = !it.isFavourite
                        handleFailure(exception)
                    }
            }

            //Disable delete button for done task only
            if (it.clientStatus == TaskStatus.DONE.name) {
                findViewById<ImageButton>(R.id.btnDelete).isVisible = false
            } else {
                // For every status other than DONE, delete goes through a Yes/No dialog, and only
                // Yes calls deleteTask.
                findViewById<ImageButton>(R.id.btnDelete).setOnClickListener {
                    //show dialog
                    AlertDialog.Builder(this)
                        .setMessage( "Are you sure you want to delete this task?")
                        .setPositiveButton("Yes") { _, _ ->
                            deleteTask()
                        }
                        .setNegativeButton("No") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .show()
                }
            }
        }
    }

    /**
     * Confirmation step before the admin notify chain; No just dismisses the dialog and makes no
     * call.
     */
    private fun showNotifyAdminUser() {
        //show dialog
        AlertDialog.Builder(this)
            .setMessage( "Are you sure you want to notify admin with this task?")
            .setPositiveButton("Yes") { _, _ ->
                notifyAdminWithTask()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Step one of the chain: marks the task for admins by id, and only on success does the flow go
     * on to fetch the admin users.
     */
    private fun notifyAdminWithTask() {
        findViewById<ProgressBar>(R.id.progressBar).isVisible = true
        firebaseHelper.notifyAdminWith(task?.id.orEmpty())
            .addOnSuccessListener {
                handleAdminNotifiedWithTask()
            }
            .addOnFailureListener { exception ->
                handleFailure(exception)
            }
    }

    private fun handleAdminNotifiedWithTask() {
        // Step two: fetches the admin user documents, and their count decides how many
        // notifications are sent.
        firebaseHelper.getAdminUsers()
            .addOnSuccessListener { querySnapshot ->
                handleAdminsReceived(querySnapshot)
            }
            .addOnFailureListener { exception ->
                handleFailure(exception)
            }
    }

    private fun handleAdminsReceived(querySnapshot: QuerySnapshot) {
        // With zero admins there is no one to send a notification to, so the success UI runs at
        // once, because the notify call itself has already succeeded.
        if (querySnapshot.size() == 0) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            updateLabel(
                R.drawable.rounded_rectangle_in_progress,
                R.string.in_progress_status
            )
            findViewById<Button>(R.id.btnNotifyAdmin).isVisible = false
            Toast.makeText(this, "Admin Notified with the task.", Toast.LENGTH_LONG).show()
        } else {
            // Create notification from the new task
            usersToSend = querySnapshot.size()
            // Both counters are set before any send starts, so every success callback in this
            // round is counted against this round's admin count.
            usersSend = 0
            // One read of the client document, so each notify sends one notification to each
            // admin.
            firebaseHelper.getClient(preferenceHelper.getCurrentClientId()).get().addOnSuccessListener { snapshot ->
                val client = snapshot.toObject(Client::class.java)

                // Built once and reused for each admin, with the title made from the task number
                // and the client name read just above.
                val notification = Notification(
                    title = "Task ${task?.taskNumber} - ${client?.clientName}",
                    content = task?.title.orEmpty(),
                    type = NotificationType.NEW_TASK_CREATED.name,
                    taskId = task?.id.orEmpty()
                )

                querySnapshot.forEach { userDocument ->
                    firebaseHelper.createNewNotification(userDocument.id, message = notification)
                        .addOnSuccessListener {
                            handleNotificationSent()
                        }
                        .addOnFailureListener { exception ->
                            handleFailure(exception)
                        }
                }
            }.addOnFailureListener { exception ->
                handleFailure(exception)
            }
        }
    }

    /**
     * Shared state between handleAdminsReceived, which sets both values, and
     * handleNotificationSent, which increments usersSend.
     */
    private var usersSend = 0
    private var usersToSend = 0
    internal fun handleNotificationSent() {
        // Completion counter for the admin fan-out: the success UI runs only when the count of
        // successful sends reaches usersToSend. Example: 3 admins means the label and toast change
        // on the third success. A failed send never increments usersSend, so the progress bar is
        // hidden by handleFailure but the label stays unchanged. Each notify round starts the
        // count again from 0.
        if (usersToSend == (++usersSend)) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            updateLabel(
                R.drawable.rounded_rectangle_in_progress,
                R.string.in_progress_status
            )
            findViewById<Button>(R.id.btnNotifyAdmin).isVisible = false
            Toast.makeText(this, "Admin Notified with the task.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Deletes by task id with no further check here; on success it toasts and finishes, which
     * returns to the previous screen.
     */
    internal fun deleteTask() {
        firebaseHelper.deleteTask(task?.id.orEmpty())
            .addOnSuccessListener {
                Toast.makeText(this, "Task Deleted", Toast.LENGTH_LONG).show()
                //close the activity
                finish()
            }
            .addOnFailureListener { exception ->
                handleFailure(exception)
            }
    }

    /**
     * Receives the flag after a successful write, so the icon and the toast match the state that
     * was stored.
     */
    internal fun handleChangeFavouriteSuccess(isFavourite: Boolean) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        if (isFavourite) {
            findViewById<ImageButton>(R.id.btnFavourite).setImageResource(R.drawable.ic_star_filled)
            Toast.makeText(this, "Added to favourites", Toast.LENGTH_LONG).show()
        } else {
            findViewById<ImageButton>(R.id.btnFavourite).setImageResource(R.drawable.ic_star_outline)
            Toast.makeText(this, "Removed from favourites", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shared failure path for every remote call: it hides the progress bar, and the toast appears
     * only when the exception has a message, so a failure with a null message shows nothing else.
     */
    internal fun handleFailure(exception: Exception) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        exception.message?.let {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The status TextView gets both its background drawable and its text from resource ids, so the
     * colour and the wording always change together.
     */
    private fun updateLabel(drawable: Int, string: Int) {
        findViewById<TextView>(R.id.tvStatus).background =
            ContextCompat.getDrawable(this, drawable)

        findViewById<TextView>(R.id.tvStatus).text = getString(string)
    }

    /**
     * Installs the toolbar as the action bar; the custom back button hands off to onBackPressed.
     */
    private fun setUpActionBar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }
    }
}
