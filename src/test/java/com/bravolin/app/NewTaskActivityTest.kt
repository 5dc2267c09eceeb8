/*
 * Fills in NewTaskActivity's form and checks what reaches the tasks collection and the admin
 * notifications. open signs in a client admin, gives AppRepository a client with three design
 * sizes, and calls launch, which keeps the controller for recreate and the activity in a. pick
 * focuses a date or time field, finds the picker DialogFragment tagged with its class's simple
 * name, sets a value and presses OK. The tests cover a full save, a failure after the write,
 * starting from a favourite, picker restore, validation order, the creation month and the back
 * dialog.
 */
package com.bravolin.app

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.bravolin.app.data.AppRepository
import com.bravolin.app.data.firebase.FirebaseHelper
import com.bravolin.app.data.firebase.FirebaseHelperImp
import com.bravolin.app.data.firebase.FirestorePaths
import com.bravolin.app.data.models.Client
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.DataAndTime
import com.bravolin.app.data.models.NotificationType
import com.bravolin.app.data.models.TaskStatus
import com.bravolin.app.data.models.Timing
import com.bravolin.app.data.models.TimingType
import com.bravolin.app.data.models.UserType
import com.bravolin.app.ui.navigation.dialogs.DatePickerFragment
import com.bravolin.app.ui.navigation.dialogs.TimePickerFragment
import com.bravolin.app.ui.navigation.tasks.NewTaskActivity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.QuerySnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.Date

class NewTaskActivityTest : AppTest() {

    private lateinit var a: NewTaskActivity
    private lateinit var controller: ActivityController<NewTaskActivity>

    private fun open() {
        signedInClientAdmin()
        // There are three sizes, so check(1) selects the second one, Story.
        AppRepository.client = Client(designSizes = mutableListOf("A4", "Story", "Banner"))
        launch()
    }

    /**
     * This default intent is used by open and by the relaunch in
     * backLeavesAtOnceWhenUntouchedOrOnYes.
     */
    private fun launch(intent: Intent = NewTaskActivity.getStartIntent(RuntimeEnvironment.getApplication(), 1)) {
        controller = Robolectric.buildActivity(NewTaskActivity::class.java, intent).setup()
        a = controller.get()
        idle()
    }

    private fun type(id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    private fun switch(id: Int, on: Boolean = true) { a.findViewById<CompoundButton>(id).isChecked = on }
    private fun error(id: Int) = a.findViewById<EditText>(id).error?.toString()
    private fun click(id: Int) { a.findViewById<View>(id).performClick(); idle() }
    /**
     * size is a child position in the recycler, so it reaches only rows that are laid out.
     * Clicking the checkbox toggles that size.
     */
    private fun check(size: Int) = a.findViewById<RecyclerView>(R.id.rvDesignSizes).getChildAt(size).findViewById<CheckBox>(R.id.cbIsDesignSizeSelected).performClick()
    /**
     * Each task is paired with its document id, so notifications can be matched to the task.
     */
    private fun stored() = db.collection(FirestorePaths.tasksPath).get().result.map { it.toObject(ClientTask::class.java) to it.id }
    /**
     * Presses back and returns the newest dialog. Use it only after editing the form, because back
     * on an untouched form shows no dialog.
     */
    private fun backDialog(): AlertDialog { a.onBackPressed(); return ShadowDialog.getLatestDialog() as AlertDialog }

    private fun pick(field: Int, tag: String, set: (AlertDialog) -> Unit) {
        // Focus, not a click, opens the picker for the field.
        a.findViewById<View>(field).requestFocus()
        idle()
        val dialog = (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
        set(dialog)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun goodFormStoresANumberedTaskAndNotifiesEveryAdmin() {
        // AppRepository.tasks holds two tasks created this month and one from last month.
        val thisMonth = ClientTask(creationDate = Calendar.getInstance().time)
        val lastMonth = ClientTask(creationDate = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.time)
        AppRepository.tasks = mutableListOf(thisMonth, lastMonth, thisMonth)
        open()
        val admin2 = addUser("shop2", UserType.ADMIN)
        type(R.id.etTitle, "Logo")
        type(R.id.etContent, "Round logo")
        type(R.id.etNotes, "Blue")
        check(1)
        switch(R.id.swDateAndTime)
        // Calendar months are zero-based, so 4 is May. The assertion below reads it back as 4.
        pick(R.id.etDate, DatePickerFragment::class.java.simpleName) { (it as DatePickerDialog).updateDate(2031, 4, 17) }
        pick(R.id.etTime, TimePickerFragment::class.java.simpleName) { (it as TimePickerDialog).updateTime(15, 30) }
        switch(R.id.swDataUploaded)
        type(R.id.etFolderName, "brand")
        click(R.id.btnFavourite)
        click(R.id.btnCreateTask)

        val (task, id) = stored().single()
        assertEquals(listOf(clientId, TaskStatus.IN_PROGRESS.name, "Logo", "Round logo", "Blue"),
            listOf(task.clientId, task.clientStatus, task.title, task.content, task.notes))
        // Two of the seeded tasks fall in this month, so the new task is numbered 2 + 1 = 3.
        assertEquals(3, task.taskNumber)
        // check(1) toggled the second of A4, Story and Banner.
        assertEquals(listOf("Story"), task.designSizes)
        assertEquals(TimingType.SINGLE_DAY.name, task.timings.type)
        val date = Calendar.getInstance().apply { time = task.timings.details[0].date }
        val time = Calendar.getInstance().apply { time = task.timings.details[0].time }
        assertEquals(listOf(2031, 4, 17, 15, 30), listOf(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
            time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)))
        assertTrue(task.dataUploaded.isDataUploaded && task.dataUploaded.folderName == "brand")
        assertTrue(task.isFavourite)
        // admin2 was added after the screen opened, yet it must still be notified about the stored
        // task id.
        assertOnlyAdminsNotified(NotificationType.NEW_TASK_CREATED, id, admin2)
        assertTrue(a.isFinishing)
        // The check is repeated after renameClient, so the stored notifications must stay as first
        // written.
        renameClient()
        assertOnlyAdminsNotified(NotificationType.NEW_TASK_CREATED, id, admin2)
    }

    @Test
    fun failureOnceTheTaskIsStoredClosesTheScreen() {
        // Replaces the FirebaseHelper binding before open. The admin lookup fails with "Offline"
        // and every other call delegates to FirebaseHelperImp.
        loadKoinModules(module(override = true) {
            single<FirebaseHelper> {
                object : FirebaseHelper by FirebaseHelperImp() {
                    override fun getAdminUsers(): Task<QuerySnapshot> = Tasks.forException(Exception("Offline"))
                }
            }
        })
        open()
        type(R.id.etContent, "Poster")
        check(0)
        click(R.id.btnCreateTask)
        // The error is toasted and the screen still closes. The task written before the failure
        // stays stored.
        assertEquals("Offline", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        assertEquals(1, stored().size)
    }

    @Test
    fun taskFromAFavouriteKeepsItsDatesAndTimes() {
        signedInClientAdmin()
        AppRepository.client = Client(designSizes = mutableListOf("A4"))
        // Two fixed instants, used as the from and to of a DURATION timing on the favourite.
        val from = Date(1_900_000_000_000)
        val to = Date(1_900_300_000_000)
        val favourite = ClientTask(content = "Menu", designSizes = mutableListOf("A4"),
            timings = Timing(true, TimingType.DURATION.name, listOf(DataAndTime(from, from), DataAndTime(to, to))))
        launch(NewTaskActivity.getStartIntent(RuntimeEnvironment.getApplication(), favourite, 1))
        click(R.id.btnCreateTask)
        // Flattened as date and time for each detail, so both pairs must be kept, in order.
        assertEquals(listOf(from, from, to, to), stored().single().first.timings.details.flatMap { listOf(it.date, it.time) })
    }

    @Test
    fun pickerOpenOverARecreationStillFillsItsField() {
        open()
        switch(R.id.swDateAndTime)
        for ((field, picker) in listOf(R.id.etDate to DatePickerFragment::class.java, R.id.etTime to TimePickerFragment::class.java)) {
            a.findViewById<View>(field).requestFocus()
            idle()
            // The activity is recreated while the picker is open. The restored fragment must still
            // fill the field of the new activity.
            controller.recreate()
            // recreate replaces the activity instance, so a is read again before the fragment is
            // looked up.
            a = controller.get()
            idle()
            val dialog = (a.supportFragmentManager.findFragmentByTag(picker.simpleName) as DialogFragment).dialog as AlertDialog
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertTrue(a.findViewById<EditText>(field).text.isNotBlank())
        }
    }

    @Test
    fun eachMissingFieldStopsTheSave() {
        open()
        // Each press fixes only the error from the previous press, which pins the order of checks:
        // content, design size, date, then folder name.
        click(R.id.btnCreateTask)
        assertEquals("Content is Required", error(R.id.etContent))
        type(R.id.etContent, "Round logo")
        click(R.id.btnCreateTask)
        assertEquals("You must choose at least one design size", ShadowToast.getTextOfLatestToast())
        check(0)
        switch(R.id.swDateAndTime)
        click(R.id.btnCreateTask)
        assertEquals("Required Field", error(R.id.etDate))
        // The date switch is turned off again so the date error cannot hide the folder check.
        switch(R.id.swDateAndTime, false)
        switch(R.id.swDataUploaded)
        click(R.id.btnCreateTask)
        assertEquals("Required Field", error(R.id.etFolderName))
        assertTrue(stored().isEmpty())
        assertFalse(a.isFinishing)
    }

    @Test
    fun laterCreationMonthDatesTheTaskOnTheFirst() {
        val now = Calendar.getInstance()
        // The first of December in the current year.
        val december = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.MONTH, Calendar.DECEMBER) }
        AppRepository.tasks = mutableListOf(ClientTask(creationDate = december.time), ClientTask(creationDate = now.time))
        open()
        val spinner = a.findViewById<Spinner>(R.id.spCreationDate)
        val months = a.resources.getStringArray(R.array.months).toList()
        // The spinner lists the current month through December from the months array. In
        // September, MONTH is 8, so subList(8, 12) gives four entries.
        assertEquals(months.subList(now.get(Calendar.MONTH), 12), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        // The last entry is December.
        spinner.setSelection(spinner.count - 1)
        type(R.id.etContent, "Poster")
        check(0)
        click(R.id.btnCreateTask)
        val task = stored().single().first
        val date = Calendar.getInstance().apply { time = task.creationDate }
        assertEquals(listOf(now.get(Calendar.YEAR), Calendar.DECEMBER), listOf(date.get(Calendar.YEAR), date.get(Calendar.MONTH)))
        // In December the only choice is this month, dated now rather than on the 1st.
        assertEquals(if (spinner.count > 1) 1 else now.get(Calendar.DAY_OF_MONTH), date.get(Calendar.DAY_OF_MONTH))
        // Numbering counts tasks already in the chosen month. The December seed alone gives 2.
        // When it is December now, both seeds count, giving 3.
        assertEquals(if (spinner.count > 1) 2 else 3, task.taskNumber)
    }

    @Test
    fun backWithChangesOffersDrafts() {
        open()
        type(R.id.etTitle, "Idea")
        // No keeps the screen open. Neutral then saves the form as a draft and closes it.
        backDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(a.isFinishing)
        backDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        val (task, _) = stored().single()
        assertEquals(TaskStatus.DRAFT.name to "Idea", task.clientStatus to task.title)
        assertTrue(a.isFinishing)
    }

    @Test
    fun backLeavesAtOnceWhenUntouchedOrOnYes() {
        open()
        // With nothing typed, back leaves at once and shows no dialog.
        a.onBackPressed()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(a.isFinishing)
        // A second launch, so the Yes case starts from a fresh screen.
        launch()
        type(R.id.etNotes, "x")
        backDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
        assertTrue(stored().isEmpty())
    }
}
