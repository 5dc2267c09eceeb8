/*
 * Edits an existing client task that arrives through the launching Intent, fills the form from it,
 * and writes the edited task back through FirebaseHelper. onCreate reads the task, copies its
 * stored timings into Calendar fields, fills the views and then wires the listeners; the picker
 * callbacks write into whichever Calendar the currentDate or currentTime index points at. On save
 * the form is validated, and a new ClientTask is built from the edited fields plus the untouched
 * ones of the original. After the update succeeds, each user returned by getAdminUsers gets a
 * TASK_EDITED notification, and a counter of finished sends decides when the screen closes.
 */
package com.bravolin.app.ui.navigation.tasks

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.firestore.QuerySnapshot
import com.bravolin.app.R
import com.bravolin.app.data.AppRepository
import com.bravolin.app.data.ClientObserver
import com.bravolin.app.data.firebase.FirebaseHelper
import com.bravolin.app.data.models.Client
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.DataAndTime
import com.bravolin.app.data.models.DataUploaded
import com.bravolin.app.data.models.Notification
import com.bravolin.app.data.models.NotificationType
import com.bravolin.app.data.models.Timing
import com.bravolin.app.data.models.TimingType
import com.bravolin.app.data.preference.PreferenceHelper
import com.bravolin.app.ui.navigation.dialogs.DatePickerFragment
import com.bravolin.app.ui.navigation.dialogs.TimePickerFragment
import com.bravolin.app.utils.DateTimeHelper
import com.bravolin.app.utils.toEditable

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_edit_task.*

import org.koin.android.ext.android.inject

/**
 * Acts as its own date-picker, time-picker and client-observer callback, so the dialog fragments
 * and AppRepository call straight back into this instance.
 */
class EditTaskActivity : AppCompatActivity(),
    DatePickerFragment.DatePickerFragmentCallback,
    TimePickerFragment.TimePickerFragmentCallback, ClientObserver {

    companion object {
        const val EXTRA_TASK = "EXTRA_TASK"

        /**
         * Stores the task as a Parcelable under EXTRA_TASK for onCreate to read back with
         * getParcelable. A launch without this extra leaves task null, so the form stays blank.
         */
        fun getStartIntent(context: Context, task: ClientTask): Intent {
            return Intent(context, EditTaskActivity::class.java).apply {
                this.putExtra(EXTRA_TASK, task)
            }
        }
    }

    /**
     * Koin resolves these lazily on first access, so nothing is looked up until a save or a
     * notification needs them.
     */
    private val firebaseHelper: FirebaseHelper by inject()
    private val preferenceHelper: PreferenceHelper by inject()

    /**
     * Starts out holding the cached client's full list of design sizes. When a task is present,
     * setupViews replaces it with an empty adapter that has the task's sizes preselected, and
     * requestDesignSizes then supplies the items.
     */
    private var designSizesAdapter: DesignSizesAdapter =
        DesignSizesAdapter(AppRepository.client?.designSizes ?: mutableListOf())
    /**
     * Records which date field the open picker is editing: 0 for single day, 1 for range start, 2
     * for range end. It stays -1 until a field is focused, and onDateSet ignores any value outside
     * 0 to 2.
     */
    private var currentDate = -1
    /**
     * Each Calendar defaults to now until setUpDates overwrites it from the task. The pickers
     * change these objects in place, and createTimings reads them at save time.
     */
    private var date = Calendar.getInstance()
    private var fromDate = Calendar.getInstance()
    private var toDate = Calendar.getInstance()

    /**
     * Uses the same 0, 1, 2 and -1 scheme as currentDate, applied to the three time fields and
     * read by onTimeSet.
     */
    private var currentTime = -1
    private var time = Calendar.getInstance()
    private var fromTime = Calendar.getInstance()
    private var toTime = Calendar.getInstance()

    /**
     * Holds the task as loaded, and it is replaced by the saved copy after a successful save.
     * changesInTask compares the form against it, and the favourite button writes into it
     * directly.
     */
    var task: ClientTask? = null
    /**
     * usersToSend is the admin count and usersSend counts successful notification writes. The
     * screen finishes only when the two are equal; with 3 admins, the third success closes it.
     */
    private var usersToSend = 0
    private var usersSend = 0

    /**
     * Set on every picker confirmation, even when the same value is chosen again, because the
     * timing comparison in changesInTask ignores the actual dates and times. Both flags are
     * cleared after a save succeeds.
     */
    private var dateChanged = false
    private var timeChanged = false
    // ***** Activity Lifecycle *****
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_task)

        task = this.intent?.extras?.getParcelable(EXTRA_TASK)
        // setUpDates runs first so that the pickers open on the task's values. setupViews checks
        // the switch and radio buttons before their listeners are attached, so the switch listener
        // does not force single day onto a stored range.
        setUpDates(task)
        setupViews(task)
        handleFavourite()
        setUpActionBar()
        setUpDesignSizesRecyclerView()
        setUpDateAndTime()
        setUpDateTypes()
        setUpDatePickers()
        setUpTimePickers()
        setUpDataUploaded()
        // Fills the adapter from the cached client; later client changes arrive through
        // clientUpdated.
        requestDesignSizes()
        setUpCreateTask()
    }

    override fun onResume() {
        super.onResume()
        // The observer is registered only while the screen is resumed, so clientUpdated is not
        // called while it is paused.
        AppRepository.registerClientObserver(this)
    }

    override fun onPause() {
        super.onPause()
        AppRepository.unRegisterClientObserver(this)
    }

    override fun onBackPressed() {
        // The system back press goes through the same confirmation as the toolbar back button.
        showConfirmDialog()
    }

    // ***** Exit Dialog *****
    private fun showConfirmDialog() {
        // Asks only when changesInTask finds a difference. Yes runs the superclass back handling,
        // which leaves without saving; No just closes the dialog.
        if (changesInTask()) {
            AlertDialog.Builder(this)
                .setMessage("Are you sure you want to cancel editing this task?")
                .setPositiveButton(
                    "Yes"
                ) { _, _ -> super.onBackPressed() }
                .setNegativeButton(
                    "No"
                ) { di, _ -> di.dismiss() }
                .show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Checks each part in turn and stops at the first difference. With a null task, every text
     * comparison sets null against a string and returns true, so the dialog always shows.
     */
    private fun changesInTask(): Boolean {
        if (task?.title != etTitle.text.toString()) {
            return true
        }
        if (task?.content != etContent.text.toString()) {
            return true
        }
        if (task?.notes != etNotes.text.toString()) {
            return true
        }
        // The design sizes are compared by membership, so selecting the same sizes in a different
        // order does not count as a change.
        if (!isSimilar(task?.designSizes, designSizesAdapter.getSelectedItems())) {
            return true
        }
        if (!isSimilar(task?.dataUploaded, createDataUploaded())) {
            return true
        }
        // Only the flag and the type are compared here; date and time edits are caught by
        // dateChanged and timeChanged on the last line.
        if (!isSimilar(task?.timings, createTimings())) {
            return true
        }
        return dateChanged || timeChanged
    }

    /**
     * Counts two timings as equal when hasTimings and type match, without looking at the details
     * list. A null stored value always counts as different.
     */
    private fun isSimilar(timings: Timing?, newTimings: Timing): Boolean {
        if (timings != null) {
            if (timings.hasTimings != newTimings.hasTimings) {
                return false
            } else if (timings.type != newTimings.type) {
                return false
            }
        } else {
            return false
        }

        return true
    }

    /**
     * Compares the upload flag and the folder name text exactly, so a trailing space in the folder
     * name counts as a change. A null stored value counts as different.
     */
    private fun isSimilar(dataUploaded: DataUploaded?, newDataUploaded: DataUploaded): Boolean {
        if (dataUploaded != null) {
            if (dataUploaded.isDataUploaded != newDataUploaded.isDataUploaded) {
                return false
            } else if (dataUploaded.folderName != newDataUploaded.folderName) {
                return false
            }
        } else {
            return false
        }
        return true
    }

    /**
     * Treats the lists as equal when their sizes match and each element of either list appears in
     * the other. [A, B] and [B, A] are similar, while [A, B] and [A, C] are not. Because only size
     * and membership are checked, [A, A, B] and [A, B, B] also pass.
     */
    private fun isSimilar(designSizes: MutableList<String>?, newDesignSizes: MutableList<String>): Boolean {
        if (designSizes != null) {
            if (designSizes.size != newDesignSizes.size) {
                return false
            }
            for (size in designSizes) {
                if (!newDesignSizes.contains(size)) {
                    return false
                }
            }
            for (size in newDesignSizes) {
                if (!designSizes.contains(size)) {
                    return false
                }
            }
        } else {
            return false
        }

        return true
    }

    // ***** Init Views *****
    private fun setupViews(task: ClientTask?) {
        // Copies the task into the form; with a null task nothing is filled.
        if (task != null) {
            etTitle.text = task.title.toEditable()

            etContent.text = task.content.toEditable()

            etNotes.text = task.notes.toEditable()

            // Gives the adapter no items but marks the task's sizes as prevSelected, so they show
            // as checked once requestDesignSizes supplies the items.
            designSizesAdapter = DesignSizesAdapter(mutableListOf(), prevSelected = task.designSizes.toMutableList())
            with(rvDesignSizes) {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(this@EditTaskActivity)
                adapter = designSizesAdapter
            }

            if (task.isFavourite) {
                btnFavourite.setImageResource(R.drawable.ic_star_filled)
            } else {
                btnFavourite.setImageResource(R.drawable.ic_star_outline)
            }

            // The listeners are not attached yet, so the singleDay and duration visibility is set
            // by hand here to match the stored type.
            if (task.timings.hasTimings) {
                swDateAndTime.isChecked = true
                elTaskDates.expand()

                // The type is stored as an enum name string. Any value other than SINGLE_DAY is
                // shown as a range and reads two entries from details.
                if (task.timings.type == TimingType.SINGLE_DAY.name) {
                    rbSingleDay.isChecked = true

                    singleDay.visibility = View.VISIBLE
                    duration.visibility = View.GONE

                    val dateAndTime = task.timings.details[0]
                    etDate.text = DateTimeHelper.dateToString(dateAndTime.date).toEditable()
                    etTime.text = DateTimeHelper.timeToString(dateAndTime.time).toEditable()
                } else {
                    rbDuration.isChecked = true

                    singleDay.visibility = View.GONE
                    duration.visibility = View.VISIBLE

                    val fromDateAndTime = task.timings.details[0]
                    val toDateAndTime = task.timings.details[1]
                    etFromDate.text = DateTimeHelper.dateToString(fromDateAndTime.date).toEditable()
                    etFromTime.text = DateTimeHelper.timeToString(fromDateAndTime.time).toEditable()

                    etToDate.text = DateTimeHelper.dateToString(toDateAndTime.date).toEditable()
                    etToTime.text = DateTimeHelper.timeToString(toDateAndTime.time).toEditable()
                }
            }

            // Fills the folder name only when the upload flag is set; otherwise the field stays
            // empty and collapsed.
            if (task.dataUploaded.isDataUploaded) {
                swDataUploaded.isChecked = true

                elFolderName.expand()

                etFolderName.text = task.dataUploaded.folderName.toEditable()
            }
        }
    }

    /**
     * Follows the same branches as setupViews. Single day fills date and time from details[0], and
     * a range fills from and to from details[0] and details[1]; any Calendar not covered keeps its
     * initial now value.
     */
    private fun setUpDates(task: ClientTask?) {
        if (task != null) {
            if (task.timings.hasTimings) {
                if (task.timings.type == TimingType.SINGLE_DAY.name) {
                    date = dateToCalendar(task.timings.details[0].date)
                    time = dateToCalendar(task.timings.details[0].time)
                } else {
                    fromDate = dateToCalendar(task.timings.details[0].date)
                    fromTime = dateToCalendar(task.timings.details[0].time)

                    toDate = dateToCalendar(task.timings.details[1].date)
                    toTime = dateToCalendar(task.timings.details[1].time)
                }
            }
        }
    }

    /**
     * Returns a new Calendar in the default time zone that holds the given instant.
     */
    private fun dateToCalendar(date: Date?): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar
    }

    // ***** Favourite Handling *****
    private fun handleFavourite() {
        // Flips the flag on the loaded task at once and swaps the icon, and the save reads this
        // value back. With a null task the assignment is skipped, so every click shows the filled
        // star.
        btnFavourite.setOnClickListener {
            task?.isFavourite = if (task?.isFavourite == true) {
                btnFavourite.setImageResource(R.drawable.ic_star_outline)
                false
            } else {
                btnFavourite.setImageResource(R.drawable.ic_star_filled)
                true
            }
        }
    }

    // ***** Action bar Handling *****
    private fun setUpActionBar() {
        setSupportActionBar(toolbar)
        // The toolbar back button uses the same unsaved-changes check as the system back press.
        btnBack.setOnClickListener {
            showConfirmDialog()
        }
    }

    // ***** Design Sizes Handling *****
    private fun setUpDesignSizesRecyclerView() {
        // Attaches whatever adapter the field holds at this point, which is the one setupViews
        // created when a task exists.
        with(rvDesignSizes) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@EditTaskActivity)
            adapter = designSizesAdapter
        }
    }

    // ***** DateTime handling *****
    private fun setUpDateAndTime() {
        // Turning the switch on always selects single day, so a range that was switched off and
        // then back on returns as single day.
        swDateAndTime.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                elTaskDates.expand()
                rdDateType.check(rbSingleDay.id)

            } else {
                elTaskDates.collapse()
            }
        }
    }

    private fun setUpDateTypes() {
        // Only the single-day button is watched; when it loses its check, the duration panel is
        // shown instead.
        rbSingleDay.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                singleDay.visibility = View.VISIBLE
                duration.visibility = View.GONE
            } else {
                singleDay.visibility = View.GONE
                duration.visibility = View.VISIBLE
            }
        }
    }

    private fun setUpDatePickers() {
        // showSoftInputOnFocus is only available from API 21. Turning it off keeps the keyboard
        // hidden so that the picker is the only way to enter a value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etDate.showSoftInputOnFocus = false
            etFromDate.showSoftInputOnFocus = false
            etToDate.showSoftInputOnFocus = false
        }
        // Pickers open on focus gain, so a field must lose focus before its picker can open again;
        // the cancel callback clears focus for this reason.
        etDate.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                currentDate = 0
                etDate.error = null
                // Passes the Calendar itself, so the picker opens on the value currently stored in
                // it.
                DatePickerFragment(date, this@EditTaskActivity).show(
                    supportFragmentManager,
                    DatePickerFragment::class.java.simpleName
                )
            }
        }

        etFromDate.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                currentDate = 1
                etFromDate.error = null
                DatePickerFragment(fromDate, this@EditTaskActivity).show(
                    supportFragmentManager,
                    DatePickerFragment::class.java.simpleName
                )
            }
        }

        etToDate.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                currentDate = 2
                etToDate.error = null
                DatePickerFragment(toDate, this@EditTaskActivity).show(
                    supportFragmentManager,
                    DatePickerFragment::class.java.simpleName
                )
            }
        }
    }

    private fun setUpTimePickers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etTime.showSoftInputOnFocus = false
            etFromTime.showSoftInputOnFocus = false
            etToTime.showSoftInputOnFocus = false
        }
        etTime.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                currentTime = 0
                etTime.error = null
                TimePickerFragment(time, this@EditTaskActivity).show(
                    supportFragmentManager,
                    TimePickerFragment::class.java.simpleName
                )
            }
        }

        etFromTime.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                currentTime = 1
                etFromTime.error = null
                TimePickerFragment(fromTime, this@EditTaskActivity).show(
                    supportFragmentManager,
                    TimePickerFragment::class.java.simpleName
                )
            }
        }

        etToTime.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                currentTime = 2
                etToTime.error = null
                TimePickerFragment(toTime, this@EditTaskActivity).show(
                    supportFragmentManager,
                    TimePickerFragment::class.java.simpleName
                )
            }
        }
    }

    /**
     * Clears focus on all three fields because currentDate is not consulted here, which allows any
     * of them to reopen a picker.
     */
    override fun onDatePickerDialogCancelled() {
        etDate.clearFocus()
        etFromDate.clearFocus()
        etToDate.clearFocus()
    }

    /**
     * The flag is set before dispatching, so a picker confirmation counts as a change even when
     * currentDate matches none of the cases.
     */
    override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, day: Int) {
        dateChanged = true
        when (currentDate) {
            0 -> handleDateSet(date, etDate, year, month, day)
            1 -> handleDateSet(fromDate, etFromDate, year, month, day)
            2 -> handleDateSet(toDate, etToDate, year, month, day)
        }
    }

    /**
     * Sets only the year, month and day, leaving the hour and minute untouched. The month is
     * zero-based, as in Calendar, so the third month arrives as 2.
     */
    private fun handleDateSet(date: Calendar, editText: EditText, year: Int, month: Int, day: Int) {
        date.set(Calendar.YEAR, year)
        date.set(Calendar.MONTH, month)
        date.set(Calendar.DAY_OF_MONTH, day)

        updateDateEditText(date, editText)
    }

    private fun updateDateEditText(date: Calendar, editText: EditText) {
        editText.text = Editable.Factory.getInstance()
            .newEditable(DateTimeHelper.dateToString(date.time))
    }

    /**
     * Clears focus on all three time fields for the same reason as the date cancel callback.
     */
    override fun onTimePickerDialogCancelled() {
        etTime.clearFocus()
        etFromTime.clearFocus()
        etToTime.clearFocus()
    }

    override fun onTimeSet(timePicker: TimePicker?, hourOfDay: Int, minute: Int) {
        timeChanged = true
        when (currentTime) {
            0 -> handleTimeSet(time, etTime, hourOfDay, minute)
            1 -> handleTimeSet(fromTime, etFromTime, hourOfDay, minute)
            2 -> handleTimeSet(toTime, etToTime, hourOfDay, minute)
        }
    }

    /**
     * Changes only the hour and minute; the seconds and milliseconds remain from when the Calendar
     * was created or loaded.
     */
    private fun handleTimeSet(calendar: Calendar, editText: EditText, hour: Int, minute: Int) {
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)

        updateTimeEditText(calendar, editText)
    }

    private fun updateTimeEditText(date: Calendar, editText: EditText) {
        editText.text =
            Editable.Factory.getInstance()
                .newEditable(DateTimeHelper.timeToString(date.time))
    }

    private fun setUpDataUploaded() {
        swDataUploaded.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                elFolderName.expand()
            } else {
                elFolderName.collapse()
            }
        }
    }

    // ***** Design Sizes Populating *****

    private fun requestDesignSizes() {
        // Replaces the adapter's items with the cached client's design sizes. A null client leaves
        // the current items in place. This runs at startup and on each clientUpdated call.
        val client = AppRepository.client
        if (client != null) {
            designSizesAdapter.setItems(client.designSizes)
        }
    }
    // ***** Views visibility *****

    private fun setMainViewsVisibility(visibility: Boolean) {
        // true shows the list and hides the spinner, and false does the reverse. INVISIBLE is used
        // so that the layout keeps its space.
        val recyclerVisibility = if (visibility) View.VISIBLE else View.INVISIBLE
        val progressVisibility = if (visibility) View.INVISIBLE else View.VISIBLE

        rvDesignSizes.visibility = recyclerVisibility

        progressBar.visibility = progressVisibility
    }

    // ***** Task Creation *****
    private fun setUpCreateTask() {
        btnCreateTask.setOnClickListener {
            handleTaskCreation()
        }
    }

    private fun handleTaskCreation() {
        // Validation stops at the first failure and shows it. The time fields are never required,
        // so an empty time saves with whatever value its Calendar already holds.
        if (etContent.text.isNullOrBlank()) {
            etContent.error = "Content is Required"
            return
        }
        if (designSizesAdapter.getSelectedItems().isEmpty()) {
            Toast.makeText(
                this, "You must choose at least one design size",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        if (swDateAndTime.isChecked) {
            if (rdDateType.checkedRadioButtonId == rbSingleDay.id) {
                if (etDate.text.isNullOrBlank()) {
                    etDate.error = "Required Field"
                    return
                }
            } else {
                if (etFromDate.text.isNullOrBlank()) {
                    etFromDate.error = "Required Field"
                    return
                }
                if (etToDate.text.isNullOrBlank()) {
                    etToDate.error = "Required Field"
                    return
                }
            }
        }
        if (swDataUploaded.isChecked) {
            if (etFolderName.text.isNullOrBlank()) {
                etFolderName.error = "Required Field"
                return
            }
        }

        // These fields fall back to empty or zero values only when task is null; for a loaded task
        // they are copied unchanged from the original.
        val taskId = task?.id ?: ""

        val clientId = task?.clientId ?: ""

        val clientStatus = task?.clientStatus ?: ""

        val title = etTitle.text.toString()

        val content = etContent.text.toString()

        val notes = etNotes.text.toString()

        val adminNotes = task?.adminNotes ?: ""

        val designSizes = designSizesAdapter.getSelectedItems()

        // Keeps the original creation date; a new Date is used only when there is no task.
        val creationDate = task?.creationDate ?: Date()

        val isFavourite = task?.isFavourite ?: false

        val taskNumber = task?.taskNumber ?: 0

        // Timings come from the Calendar fields rather than from the text boxes, so they match the
        // last picker selection.
        val timings = createTimings()

        val dataUploaded = createDataUploaded()

        val assigneeIds = task?.assigneeIds ?: mutableListOf()

        val assigneeStatus = task?.assigneeStatus ?: mutableListOf()

        val showCompanyName = task?.showCompanyName ?: false

        val clientTask = ClientTask(
            id = taskId,
            clientId = clientId,
            title = title,
            content = content,
            notes = notes,
            adminNotes = adminNotes,
            designSizes = designSizes,
            timings = timings,
            dataUploaded = dataUploaded,
            creationDate = creationDate,
            isFavourite = isFavourite,
            assigneeIds = assigneeIds,
            taskNumber = taskNumber,
            assigneeStatus = assigneeStatus,
            clientStatus = clientStatus,
            showCompanyName = showCompanyName
        )

        // The button is disabled and greyed out while the update runs. handleAdminsReceived,
        // handleNotificationSent and handleFailure each restore it on their paths.
        progressBar.visibility = View.VISIBLE
        btnCreateTask.isEnabled = false
        btnCreateTask.background =
            ContextCompat.getDrawable(this, R.drawable.grey_rounded_rectangle)

        // The update result is handled asynchronously. On success the flow moves on to the admin
        // notifications; on failure handleFailure restores the form.
        val updateTaskTask = firebaseHelper.updateTask(clientTask)

        updateTaskTask.addOnSuccessListener {
            handleTaskCreated(clientTask)
        }
        updateTaskTask.addOnFailureListener { e ->
            handleFailure(e)
        }
    }

    /**
     * With the switch off this returns a default Timing. With it on, it builds one DataAndTime for
     * single day or two (start, then end) for a range, matching the indices that setUpDates and
     * setupViews read.
     */
    private fun createTimings(): Timing {
        return if (swDateAndTime.isChecked) {
            if (rdDateType.checkedRadioButtonId == rbSingleDay.id) {
                val dateAndTime = DataAndTime(date.time, time.time)
                Timing(true, TimingType.SINGLE_DAY.name, mutableListOf(dateAndTime))

            } else {
                val startDay = DataAndTime(fromDate.time, fromTime.time)

                val endDay = DataAndTime(toDate.time, toTime.time)

                Timing(true, TimingType.DURATION.name, mutableListOf(startDay, endDay))
            }

        } else {
            Timing()
        }
    }

    private fun createDataUploaded(): DataUploaded {
        // The folder name is stored only when the switch is on; otherwise a default DataUploaded
        // is saved.
        return if (swDataUploaded.isChecked) {
            DataUploaded(true, etFolderName.text.toString())

        } else {
            DataUploaded()
        }
    }

    /**
     * Runs only after the task update succeeds, then fetches the admin users to notify.
     */
    private fun handleTaskCreated(task: ClientTask) {
        val usersTask = firebaseHelper.getAdminUsers()

        usersTask.addOnSuccessListener { admins ->
            handleAdminsReceived(admins, task)
        }

        usersTask.addOnFailureListener { e ->
            handleFailure(e)
        }
    }

    private fun handleAdminsReceived(querySnapshot: QuerySnapshot, task: ClientTask) {
        // With no admins there is nothing to send, so the activity stores the saved task, clears
        // the change flags and finishes right away.
        if (querySnapshot.size() == 0) {
            this@EditTaskActivity.task = task
            progressBar.visibility = View.GONE
            btnCreateTask.isEnabled = true
            btnCreateTask.background =
                ContextCompat.getDrawable(this, R.drawable.black_rounded_rectangle)
            dateChanged = false
            timeChanged = false
            Toast.makeText(
                this, "Edited Successfully",
                Toast.LENGTH_LONG
            ).show()
            finish()
        } else {
            // Resets the counter for this round. With 4 admins, usersToSend is 4 and the activity
            // finishes on the fourth successful send.
            this.usersToSend = querySnapshot.size()
            this.usersSend = 0
            // One read of the client document, so each save sends one round of notifications.
            firebaseHelper.getClient(preferenceHelper.getCurrentClientId())
                .get().addOnSuccessListener { clientDocument ->
                    val client = clientDocument.toObject(Client::class.java)

                    // Uses the loaded task's number, which the save did not change. A null client
                    // makes the template print the text null in place of the name.
                    val notificationTitle = "Task ${this@EditTaskActivity.task?.taskNumber} - ${client?.clientName} edited"

                    val notificationContent = etTitle.text.toString()

                    val notificationType = NotificationType.TASK_EDITED.name

                    val taskId = this@EditTaskActivity.task?.id ?: ""

                    val notification = Notification(
                        title = notificationTitle,
                        content = notificationContent,
                        type = notificationType,
                        taskId = taskId
                    )
                    // Sends one notification per admin, addressed by the document id, and every
                    // send uses the same Notification object.
                    for (document in querySnapshot) {
                        val uid = document.id
                        val sendNotificationTask = firebaseHelper.createNewNotification(
                            uid,
                            notification
                        )

                        sendNotificationTask.addOnSuccessListener {
                            // Only successful sends are counted; a failed send goes to
                            // handleFailure and does not add to the count.
                            handleNotificationSent(task)
                        }

                        sendNotificationTask.addOnFailureListener { e ->
                            handleFailure(e)
                        }
                    }
                }.addOnFailureListener { e ->
                    handleFailure(e)
                }
        }
    }

    /**
     * Called once per successful send. When the count reaches the admin total, it stores the saved
     * task, resets the change flags, shows a toast and finishes.
     */
    fun handleNotificationSent(task: ClientTask) {
        usersSend++

        if (usersToSend == usersSend) {
            progressBar.visibility = View.GONE
            btnCreateTask.isEnabled = true
            btnCreateTask.background =
                ContextCompat.getDrawable(this, R.drawable.black_rounded_rectangle)
            this@EditTaskActivity.task = task
            dateChanged = false
            timeChanged = false
            Toast.makeText(
                this, "Edited Successfully",
                Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }

    fun handleFailure(e: Exception) {
        // Used for every failing step in the save chain. It restores the button and hides the
        // spinner but keeps the screen open, and shows the exception's message when there is one.
        progressBar.visibility = View.GONE
        btnCreateTask.isEnabled = true
        btnCreateTask.background =
            ContextCompat.getDrawable(this, R.drawable.black_rounded_rectangle)
        e.message?.let {
            Toast.makeText(
                this, e.message,
                Toast.LENGTH_LONG
            ).show()
        }

        setMainViewsVisibility(true)
    }

    // ***** Client Callback *****
    override fun clientUpdated(client: Client) {
        // The client data has changed, so the design size list is refilled from the new cached
        // client.
        requestDesignSizes()
    }
}
