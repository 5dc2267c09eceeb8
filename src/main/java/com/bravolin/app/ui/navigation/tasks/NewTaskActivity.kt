/*
 * Builds a client task from a form, optionally pre-filled from a ClientTask extra, and stores it
 * through FirebaseHelper as IN_PROGRESS after validation, or as DRAFT from the back-confirmation
 * dialog. The date and time fields share one picker fragment each; currentDate and currentTime (0
 * single day, 1 from, 2 to) tell the picker callbacks which Calendar and EditText to update, and
 * createTimings later reads those Calendars. After a create succeeds, the admin users are fetched,
 * the client is read once, and one notification per admin is written; the screen closes once every
 * write succeeds, or on the first failure. Design sizes come from AppRepository.client and are
 * refreshed through the client-observer registration while the activity is resumed.
 */
package com.bravolin.app.ui.navigation.tasks

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.ArrayAdapter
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
import com.bravolin.app.data.models.TaskStatus
import com.bravolin.app.data.models.Timing
import com.bravolin.app.data.models.TimingType
import com.bravolin.app.data.preference.PreferenceHelper
import com.bravolin.app.ui.navigation.dialogs.DatePickerFragment
import com.bravolin.app.ui.navigation.dialogs.TimePickerFragment
import com.bravolin.app.utils.DateTimeHelper
import com.bravolin.app.utils.toEditable

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_new_task.*

import org.koin.android.ext.android.inject

/**
 * Implements both picker callbacks and ClientObserver so the picker fragments and AppRepository
 * can push results back into this screen.
 */
class NewTaskActivity : AppCompatActivity(),
    DatePickerFragment.DatePickerFragmentCallback,
    TimePickerFragment.TimePickerFragmentCallback,
    ClientObserver {

    companion object {


        /**
         * Intent extra keys read in onCreate: the task to pre-fill the form with, and an Int
         * stored in taskNumber.
         */
        const val EXTRA_TASK = "EXTRA_TASK"
        const val EXTRA_TASK_NUMBER = "EXTRA_TASK_NUMBER"

        /**
         * Pre-fills the form from task, but saving still builds a fresh ClientTask from the fields
         * and gets a task number from AppRepository.
         */
        fun getStartIntent(context: Context, task: ClientTask,taskNumber:Int): Intent {
            val intent = Intent(context, NewTaskActivity::class.java)
            intent.putExtra(EXTRA_TASK, task)
            intent.putExtra(EXTRA_TASK_NUMBER,taskNumber)
            return intent
        }

        /**
         * Starts with a blank form; the task extra is absent, so setupViews receives null and
         * leaves every view untouched.
         */
        fun getStartIntent(context: Context,taskNumber:Int): Intent {
            val intent = Intent(context, NewTaskActivity::class.java)
            intent.putExtra(EXTRA_TASK_NUMBER,taskNumber)
            return intent
        }

    }

    /**
     * Toggled by the star button and written into both the created task and the draft.
     */
    private var isFavourite = false
    /**
     * Starts from the extra, 0 when absent, and is overwritten with the stored task's number
     * before the admin notifications are built, whose title uses it.
     */
    internal var taskNumber=0
    /**
     * Counts successful notification writes; compared against usersToSend, the number of admin
     * documents, in handleNotificationSent.
     */
    private var usersSend = 0
    private var usersToSend = 0
    internal val firebaseHelper: FirebaseHelper by inject()
    private val preferenceHelper: PreferenceHelper by inject()

    /**
     * Starts empty and is replaced in setupViews when editing, so it must be re-attached to
     * rvDesignSizes whenever it changes.
     */
    private var designSizesAdapter = DesignSizesAdapter(arrayListOf())

    /**
     * -1 until a date field gains focus; onDateSet ignores any value outside 0..2.
     */
    private var currentDate = -1
    /**
     * Initialised to the moment the activity is created, so a field the user never picks still
     * contributes that moment to createTimings.
     */
    private var date = Calendar.getInstance()
    private var fromDate = Calendar.getInstance()
    private var toDate = Calendar.getInstance()

    /**
     * Same scheme as currentDate: 0 is etTime, 1 etFromTime, 2 etToTime.
     */
    private var currentTime = -1
    /**
     * Time fields are not validated, so a single-day task with no time picked stores the clock
     * time at which the activity was created.
     */
    private var time = Calendar.getInstance()
    private var fromTime = Calendar.getInstance()
    private var toTime = Calendar.getInstance()

    /**
     * setupViews runs before the switch and radio listeners are attached, so restoring a duration
     * task does not trigger the date switch listener's reset to single day. Visibility is
     * therefore set by hand there. requestDesignSizes runs after the RecyclerView setup so the
     * items reach the adapter that is actually attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_task)
        val task = intent?.extras?.getParcelable<ClientTask>(EXTRA_TASK)
        taskNumber=intent?.extras?.getInt(EXTRA_TASK_NUMBER)?:0
        setupViews(task)
        setupCreationDate()
        handleFavourite()
        setUpActionBar()
        setUpDesignSizesRecyclerView()
        setUpDateAndTime()
        setUpDateTypes()
        setUpDatePickers()
        setUpTimePickers()
        setUpDataUploaded()
        requestDesignSizes()
        setUpCreateTask()
    }

    /**
     * Observing only between onResume and onPause means clientUpdated fires only while the screen
     * is visible; requestDesignSizes in onCreate covers the initial load.
     */
    override fun onResume() {
        super.onResume()
        AppRepository.registerClientObserver(this)
    }

    override fun onPause() {
        super.onPause()
        AppRepository.unRegisterClientObserver(this)
    }

    /**
     * Routes the system back key through the same confirmation as the toolbar back button.
     */
    override fun onBackPressed() {
        showConfirmDialog()
    }

    /**
     * Dispatches on the field that opened the picker; month is zero-based as delivered by
     * DatePicker and is passed straight to Calendar.MONTH.
     */
    override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, day: Int) {
        when (currentDate) {
            0 -> handleDateSet(date, etDate, year, month, day)
            1 -> handleDateSet(fromDate, etFromDate, year, month, day)
            2 -> handleDateSet(toDate, etToDate, year, month, day)
        }
    }

    /**
     * Copies a task's values into the views and into the Calendars createTimings reads; does
     * nothing for null.
     */
    private fun setupViews(task: ClientTask?) {
        if (task!=null){
            etTitle.text = task.title.toEditable()
            etContent.text = task.content.toEditable()
            etNotes.text = task.notes.toEditable()
            // The list starts empty; requestDesignSizes fills it later, and prevSelected marks the
            // task's sizes as already chosen.
            designSizesAdapter = DesignSizesAdapter(mutableListOf(), prevSelected = task.designSizes)
            setUpDesignSizesRecyclerView()

            if (task.timings.hasTimings){
                swDateAndTime.isChecked = true
                elTaskDates.expand()
                // Types are compared by enum name string, so any stored type other than SINGLE_DAY
                // is shown as a duration.
                if (task.timings.type == TimingType.SINGLE_DAY.name){
                    rbSingleDay.isChecked = true
                    // Hidden by hand because the rbSingleDay listener that normally toggles these
                    // views is not attached yet.
                    duration.visibility = View.GONE
                    // For SINGLE_DAY this assumes details has at least one entry; for any other
                    // type it assumes at least two. The Calendars used by createTimings are set
                    // too, so untouched fields save the task's own dates and times.
                    val details = task.timings.details[0]
                    etDate.text = DateTimeHelper.dateToString(details.date).toEditable()
                    etTime.text = DateTimeHelper.timeToString(details.time).toEditable()
                    date.time = details.date
                    time.time = details.time
                }else{
                    rbDuration.isChecked = true
                    singleDay.visibility = View.GONE
                    val detailsFrom = task.timings.details[0]
                    val detailsTo = task.timings.details[1]

                    etFromDate.text = DateTimeHelper.dateToString(detailsFrom.date).toEditable()
                    etFromTime.text = DateTimeHelper.timeToString(detailsFrom.time).toEditable()

                    etToDate.text = DateTimeHelper.dateToString(detailsTo.date).toEditable()
                    etToTime.text = DateTimeHelper.timeToString(detailsTo.time).toEditable()
                    fromDate.time = detailsFrom.date
                    fromTime.time = detailsFrom.time
                    toDate.time = detailsTo.date
                    toTime.time = detailsTo.time

                }
            }

            if (task.dataUploaded.isDataUploaded){
                swDataUploaded.isChecked = true
                elFolderName.expand()
                etFolderName.text = task.dataUploaded.folderName.toEditable()
            }
        }
    }

    /**
     * Lists only the current month through December, indexing R.array.months by Calendar.MONTH (0
     * for January). In October (MONTH 9) the spinner shows three entries, so position 2 means
     * December; createCreationDate relies on position being the month offset.
     */
    private fun setupCreationDate() {
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH)
        val allMonths = resources.getStringArray(R.array.months)
        val months = arrayListOf<String>()
        for (i in currentMonth..11) {
            months.add(allMonths[i])
        }
        val spAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, months)
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spCreationDate.adapter = spAdapter
    }

    /**
     * Flips the flag and swaps the star icon on each click; the saved value is read only when a
     * task is built.
     */
    private fun handleFavourite() {
        btnFavourite.setOnClickListener {
            if (isFavourite) {
                btnFavourite.setImageResource(R.drawable.ic_star_outline)
                isFavourite = false
            } else {
                btnFavourite.setImageResource(R.drawable.ic_star_filled)
                isFavourite = true
            }
        }
    }

    /**
     * Mutates the passed Calendar in place, so the activity's own field is updated; hour and
     * minute on it are left unchanged.
     */
    private fun handleDateSet(
        date: Calendar,
        editText: EditText,
        year: Int,
        month: Int,
        day: Int
    ) {
        date.set(Calendar.YEAR, year)
        date.set(Calendar.MONTH, month)
        date.set(Calendar.DAY_OF_MONTH, day)
        updateDateEditText(date, editText)
    }

    private fun updateDateEditText(date: Calendar, editText: EditText) {
        editText.text = Editable.Factory.getInstance().newEditable(DateTimeHelper.dateToString(date.time))
    }

    /**
     * Clears focus from all three fields because pickers open only on focus gain; a field that
     * kept focus would not reopen its picker when tapped again.
     */
    override fun onDatePickerDialogCancelled() {
        etDate.clearFocus()
        etFromDate.clearFocus()
        etToDate.clearFocus()
    }

    /**
     * Same dispatch as onDateSet, keyed on the time field that last gained focus.
     */
    override fun onTimeSet(timePicker: TimePicker?, hourOfDay: Int, minute: Int) {
        when (currentTime) {
            0 -> handleTimeSet(time, etTime, hourOfDay, minute)
            1 -> handleTimeSet(fromTime, etFromTime, hourOfDay, minute)
            2 -> handleTimeSet(toTime, etToTime, hourOfDay, minute)
        }
    }

    /**
     * Sets only hour and minute; seconds and milliseconds keep whatever the Calendar held when
     * created.
     */
    private fun handleTimeSet(time: Calendar, editText: EditText, hourOfDay: Int, minute: Int) {
        time.set(Calendar.HOUR_OF_DAY, hourOfDay)
        time.set(Calendar.MINUTE, minute)
        updateTimeEditText(time, editText)
    }

    private fun updateTimeEditText(date: Calendar, editText: EditText) {
        editText.text = Editable.Factory.getInstance().newEditable(DateTimeHelper.timeToString(date.time))
    }

    override fun onTimePickerDialogCancelled() {
        etTime.clearFocus()
        etFromTime.clearFocus()
        etToTime.clearFocus()
    }

    /**
     * The toolbar back button uses the same confirmation as the system back key.
     */
    private fun setUpActionBar() {
        setSupportActionBar(toolbar)
        btnBack.setOnClickListener {
            showConfirmDialog()
        }
    }

    private fun setUpDesignSizesRecyclerView() {
        rvDesignSizes.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@NewTaskActivity)
            adapter = designSizesAdapter
        }
    }

    /**
     * Turning the switch on always resets the type to single day; turning it off keeps the values,
     * but createTimings ignores them while it is off.
     */
    private fun setUpDateAndTime() {
        swDateAndTime.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                elTaskDates.expand()
                rdDateType.check(R.id.rbSingleDay)
            } else {
                elTaskDates.collapse()
            }
        }
    }

    /**
     * Only rbSingleDay has a listener; when it is unchecked the duration fields are shown instead.
     */
    private fun setUpDateTypes() {
        rbSingleDay.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                singleDay.visibility = View.VISIBLE
                duration.visibility = View.GONE
            }else{
                singleDay.visibility = View.GONE
                duration.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Keyboard is suppressed on API 21 and above so focusing a date field only opens the picker.
     * Focus clears any earlier validation error and records which field the result belongs to.
     */
    private fun setUpDatePickers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etDate.showSoftInputOnFocus = false
            etFromDate.showSoftInputOnFocus = false
            etToDate.showSoftInputOnFocus = false
        }
        etDate.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                currentDate = 0
                etDate.error = null
                // The fragment is given the Calendar to start from and this activity as its
                // callback.
                DatePickerFragment(date, this).show(
                    supportFragmentManager,
                    DatePickerFragment::class.java.simpleName
                )
            }
        }

        etFromDate.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                currentDate = 1
                etFromDate.error = null
                DatePickerFragment(fromDate, this).show(
                    supportFragmentManager,
                    DatePickerFragment::class.java.simpleName
                )
            }
        }

        etToDate.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                currentDate = 2
                etToDate.error = null
                DatePickerFragment(toDate, this).show(
                    supportFragmentManager,
                    DatePickerFragment::class.java.simpleName
                )
            }
        }
    }

    /**
     * Mirrors setUpDatePickers for the three time fields, using currentTime and
     * TimePickerFragment.
     */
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
                TimePickerFragment(time, this).show(
                    supportFragmentManager,
                    TimePickerFragment::class.java.simpleName
                )
            }
        }
        etFromTime.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                currentTime = 1
                etFromTime.error = null
                TimePickerFragment(fromTime, this).show(
                    supportFragmentManager,
                    TimePickerFragment::class.java.simpleName
                )
            }
        }
        etToTime.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                currentTime = 2
                etToTime.error = null
                TimePickerFragment(toTime, this).show(
                    supportFragmentManager,
                    TimePickerFragment::class.java.simpleName
                )
            }
        }
    }

    /**
     * Collapsing keeps the folder name text, but createDataUploaded ignores it while the switch is
     * off.
     */
    private fun setUpDataUploaded() {
        swDataUploaded.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                elFolderName.expand()
            }else{
                elFolderName.collapse()
            }
        }
    }

    /**
     * Leaves the adapter's items unchanged when AppRepository.client is null.
     */
    private fun requestDesignSizes() {
        AppRepository.client?.apply {
            designSizesAdapter.setItems(designSizes)
        }
    }

    private fun setUpCreateTask() {
        btnCreateTask.setOnClickListener {
            handleTaskCreation()
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure, marking only that field. Title is
     * optional and time fields are never checked. Only when all checks pass is the task built and
     * sent.
     */
    private fun handleTaskCreation() {
        if (etContent.text.isNullOrBlank()) {
            etContent.error = "Content is Required"
            return
        }

        if (designSizesAdapter.getSelectedItems().isEmpty()) {
            Toast.makeText(this, "You must choose at least one design size", Toast.LENGTH_LONG).show()
            return
        }

        if (swDateAndTime.isChecked) {
            if (rdDateType.checkedRadioButtonId == R.id.rbSingleDay) {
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

        if (swDataUploaded.isChecked){
            if (etFolderName.text.isNullOrBlank()) {
                etFolderName.error = "Required Field"
                return
            }
        }

        val clientId = preferenceHelper.getCurrentClientId()
        val title = etTitle.text.toString()
        val content = etContent.text.toString()
        val notes = etNotes.text.toString()
        val designSizes = designSizesAdapter.getSelectedItems()
        val creationDate = createCreationDate()
        val timings = createTimings()
        val dataUploaded = createDataUploaded()
        val status = TaskStatus.IN_PROGRESS.name
        // The task number is derived by AppRepository from a creation date computed again here,
        // not from the creationDate value above.
        val taskNumber = AppRepository.getTaskNumber(createCreationDate())

        val task = ClientTask(
            clientId = clientId,
            taskNumber = taskNumber,
            clientStatus = status,
            title = title,
            content = content,
            notes = notes,
            designSizes = designSizes,
            timings = timings,
            dataUploaded = dataUploaded,
            creationDate = creationDate,
            isFavourite = isFavourite
        )

        // Disabling the button keeps a second tap from creating another task while the write is in
        // flight.
        progressBar.visibility = View.VISIBLE
        btnCreateTask.isEnabled = false
        btnCreateTask.background = ContextCompat.getDrawable(this,R.drawable.grey_rounded_rectangle)

        val addTask = firebaseHelper.addNewTask(task)
        addTask.addOnSuccessListener {
            // Stored so handleAdminsReceived can put the new number in the notification title.
            this@NewTaskActivity.taskNumber = task.taskNumber
            handleTaskCreated(it.id)
        }
        addTask.addOnFailureListener {
            handleFailure(it)
        }
    }

    /**
     * Folder name is stored only when the switch is on; otherwise the default DataUploaded is
     * used.
     */
    private fun createDataUploaded(): DataUploaded {
        return if (swDataUploaded.isChecked){
            DataUploaded(true,etFolderName.text.toString())
        }else{
            DataUploaded()
        }
    }

    /**
     * Position 0 returns now; otherwise the first day of the month that many months ahead, keeping
     * the current clock time. On 31 Oct with position 1, setting the day to 1 first gives 1 Nov;
     * setting the month first would give 31 Nov, which Calendar rolls to 1 Dec. The offset never
     * passes December because the spinner lists only the remaining months.
     */
    private fun createCreationDate(): Date {

        if (spCreationDate.selectedItemPosition == 0) {
            return Date()
        }
        val monthsToAdd = spCreationDate.selectedItemPosition

        val result = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.MONTH, get(Calendar.MONTH) + monthsToAdd)
        }
        return result.time

    }

    /**
     * Single day yields one DataAndTime entry and a duration two, from then to, matching the
     * indexes setupViews reads back. Date and time are kept as separate Date objects, each
     * carrying the full instant of its Calendar.
     */
    private fun createTimings(): Timing {
        return if (swDateAndTime.isChecked) {
            if (rdDateType.checkedRadioButtonId == R.id.rbSingleDay) {
                val details = mutableListOf(DataAndTime(date.time, time.time))
                Timing(true, TimingType.SINGLE_DAY.name, details)
            } else {
                val details = mutableListOf(
                    DataAndTime(fromDate.time, fromTime.time),
                    DataAndTime(toDate.time, toTime.time)
                )
                Timing(true, TimingType.DURATION.name, details)
            }
        } else {
            Timing()
        }
    }

    /**
     * Called only after the task is stored, with the new document id used as the notification's
     * taskId.
     */
    private fun handleTaskCreated(taskId: String) {
        val users = firebaseHelper.getAdminUsers()

        users.addOnSuccessListener {
            handleAdminsReceived(it,taskId)
        }
        users.addOnFailureListener {
            // The task is already stored, so the screen closes rather than offering a second
            // create that would store it again.
            handleFailure(it)
            finish()
        }
    }

    /**
     * With no admins the screen closes at once. Otherwise it records how many writes to wait for,
     * reads the client for its name, and writes one notification per admin.
     */
    private fun handleAdminsReceived(querySnapshot: QuerySnapshot, taskId: String) {
        if (querySnapshot.isEmpty) {
            Toast.makeText(this, "Created Successfully", Toast.LENGTH_LONG).show()
            progressBar.visibility = View.INVISIBLE
            btnCreateTask.isEnabled = true
            btnCreateTask.background = ContextCompat.getDrawable(this,R.drawable.black_rounded_rectangle)
            finish()
        } else {
            // Must be set before any write completes, since handleNotificationSent compares
            // against it.
            usersToSend = querySnapshot.size()
            // One read of the client, so each admin gets one notification for this task.
            firebaseHelper.getClient(preferenceHelper.getCurrentClientId())
                .get().addOnSuccessListener { value ->
                    val client = value.toObject(Client::class.java)
                    val clientName= client?.clientName
                    val title = "Task ${taskNumber} - ${clientName}"
                    // The notification body is the task title, which may be empty because title is
                    // not required.
                    val content = etTitle.text.toString()
                    val notification = Notification(title,content,NotificationType.NEW_TASK_CREATED.name,taskId = taskId)
                    // All writes are started together; completion is counted in
                    // handleNotificationSent rather than awaited in order.
                    querySnapshot.forEach { snapshot ->
                        val snapshotTask = firebaseHelper.createNewNotification(snapshot.id,notification )
                        snapshotTask.addOnSuccessListener {
                            handleNotificationSent()
                        }
                        // One failed write closes the screen even while other writes are still
                        // pending.
                        snapshotTask.addOnFailureListener {
                            handleFailure(it)
                            finish()
                        }
                    }
                }.addOnFailureListener {
                    handleFailure(it)
                    finish()
                }
        }
    }

    /**
     * The screen closes only when the count of successful sends equals the number of admins. A
     * failed send closes it through handleFailure and finish.
     */
    internal fun handleNotificationSent() {
        usersSend++
        if (usersToSend == usersSend) {
            Toast.makeText(this, "Created Successfully", Toast.LENGTH_LONG).show()
            progressBar.visibility = View.INVISIBLE
            btnCreateTask.isEnabled = true
            btnCreateTask.background = ContextCompat.getDrawable(this,R.drawable.black_rounded_rectangle)
            finish()
        }
    }


    /**
     * Restores the button and hides progress so the user can retry. The exception message is shown
     * only when it is not null. This does not close the screen; callers that run after the task is
     * stored call finish themselves.
     */
    internal fun handleFailure(exception: Exception) {
        progressBar.visibility = View.INVISIBLE
        btnCreateTask.isEnabled = true
        btnCreateTask.background = ContextCompat.getDrawable(this,R.drawable.black_rounded_rectangle)
        exception.message?.apply {
            Toast.makeText(this@NewTaskActivity, this, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Yes and the no-change path call super.onBackPressed, bypassing this activity's override,
     * which would otherwise reopen the dialog.
     */
    private fun showConfirmDialog(){
        if (changesInTask()){
            AlertDialog.Builder(this)
                .setMessage("Are you sure you want to cancel adding a new task?")
                .setPositiveButton("Yes") { _, _ ->
                    super.onBackPressed()
                }
                .setNeutralButton("Save to drafts"){ _, _ ->
                    saveTaskToDrafts()
                }
                .setNegativeButton("No") { di, _ ->
                    di.dismiss()
                }
                .show()
        }else{
            super.onBackPressed()
        }

    }

    /**
     * Any non-blank text field, any selected design size, or either switch turned on counts as a
     * change; the favourite flag and creation month do not.
     */
    private fun changesInTask(): Boolean {
        if (etTitle.text.toString().isNotBlank())
            return true

        if (etContent.text.toString().isNotBlank())
            return true

        if (etNotes.text.toString().isNotBlank())
            return true

        if (designSizesAdapter.getSelectedItems().isNotEmpty())
            return true

        if (etTitle.text.toString().isNotBlank())
            return true

        if (swDateAndTime.isChecked)
            return true

        if (swDataUploaded.isChecked)
            return true

        return false
    }

    /**
     * Builds the same task as handleTaskCreation but with DRAFT status, no validation, no progress
     * or button state, and no admin notifications. A failure leaves the screen open with the
     * message shown.
     */
    private fun saveTaskToDrafts(){
        val clientId = preferenceHelper.getCurrentClientId()
        val title = etTitle.text.toString()
        val content = etContent.text.toString()
        val notes = etNotes.text.toString()
        val designSizes = designSizesAdapter.getSelectedItems()
        val creationDate = createCreationDate()
        val timings = createTimings()
        val dataUploaded = createDataUploaded()
        val status = TaskStatus.DRAFT.name
        val taskNumber = AppRepository.getTaskNumber(createCreationDate())

        val task = ClientTask(
            clientId = clientId,
            taskNumber = taskNumber,
            clientStatus = status,
            title = title,
            content = content,
            notes = notes,
            designSizes = designSizes,
            timings = timings,
            dataUploaded = dataUploaded,
            creationDate = creationDate,
            isFavourite = isFavourite
        )

        val addTask = firebaseHelper.addNewTask(task)
        addTask.addOnSuccessListener {
            handleDraftCreated()
        }
        addTask.addOnFailureListener {
            handleFailure(it)
        }
    }

    /**
     * Closes the screen only after the draft is stored.
     */
    private fun handleDraftCreated() {
        Toast.makeText(this, "Saved to Drafts", Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Ignores the passed client and reloads sizes from AppRepository.client.
     */
    override fun clientUpdated(client: Client) {
        requestDesignSizes()
    }
}
