/*
 * Opens TaskDetailsActivity for a task that open has already stored. open sets the test client's
 * id, stores the task, copies the new document id into the id field and the task, and only then
 * builds the intent. The tests check how fields, timings, folder, status and buttons are shown for
 * each status. They also check that the star, notify-admin and delete actions change the stored
 * document. confirm presses the positive button of the latest AppCompat dialog.
 */
package com.bravolin.app

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bravolin.app.data.firebase.FirestorePaths
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.DataAndTime
import com.bravolin.app.data.models.DataUploaded
import com.bravolin.app.data.models.NotificationType
import com.bravolin.app.data.models.TaskStatus
import com.bravolin.app.data.models.Timing
import com.bravolin.app.data.models.TimingType
import com.bravolin.app.data.models.UserType
import com.bravolin.app.ui.navigation.tasks.TaskDetailsActivity
import com.bravolin.app.utils.DateTimeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.Date

class TaskDetailsActivityTest : AppTest() {

    /**
     * Two fixed instants, compared only through DateTimeHelper's formatting.
     */
    private val day1 = Date(1_900_000_000_000)
    private val day2 = Date(1_900_300_000_000)

    /**
     * Set by open and read by stored. It always holds the last task opened.
     */
    private lateinit var id: String

    private fun open(task: ClientTask): TaskDetailsActivity {
        task.clientId = clientId
        id = addTask(task)
        // The intent carries the task with its id, so the screen acts on the stored document.
        task.id = id
        return Robolectric.buildActivity(TaskDetailsActivity::class.java,
            TaskDetailsActivity.getStartIntent(RuntimeEnvironment.getApplication(), task)).setup().get()
    }

    private fun TaskDetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun TaskDetailsActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Reads the document named by id, so a deleted task shows up as exists() being false.
     */
    private fun stored() = db.collection(FirestorePaths.tasksPath).document(id).get().result
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    @Test
    fun showsEveryFieldOfADraft() {
        signedInClientAdmin()
        val a = open(ClientTask(clientStatus = TaskStatus.DRAFT.name, title = "Logo", content = "Round logo", notes = "Blue",
            designSizes = mutableListOf("A4", "Story"), timings = Timing(true, TimingType.SINGLE_DAY.name, listOf(DataAndTime(day1, day2))),
            dataUploaded = DataUploaded(true, "brand-assets")))
        assertEquals(listOf("Logo", "Round logo", "Blue"), listOf(a.text(R.id.etTitle), a.text(R.id.etContent), a.text(R.id.etNotes)))
        val sizes = a.findViewById<RecyclerView>(R.id.rvDesignSizes)
        assertEquals(listOf("A4", "Story"), (0 until sizes.childCount).map { sizes.getChildAt(it).findViewById<TextView>(R.id.tvDesignSizeName).text.toString() })
        // SINGLE_DAY shows the singleDay block and hides duration.
        assertTrue(a.shown(R.id.singleDay) && !a.shown(R.id.duration))
        // The date field comes from the detail's date and the time field from its time. Passing
        // day2 as the time proves they are read separately.
        assertEquals(DateTimeHelper.dateToString(day1), a.text(R.id.etDate))
        assertEquals(DateTimeHelper.timeToString(day2), a.text(R.id.etTime))
        assertEquals("brand-assets", a.text(R.id.etFolderName))
        assertEquals("Draft", a.text(R.id.tvStatus))
        // A draft shows notify-admin; the done task in the next test hides it along with delete.
        assertTrue(a.shown(R.id.btnNotifyAdmin))
    }

    @Test
    fun durationDatesNoFolderAndOtherStatuses() {
        signedInClientAdmin()
        val timing = Timing(true, TimingType.DURATION.name, listOf(DataAndTime(day1, day1), DataAndTime(day2, day2)))
        // A DURATION timing has two details: the first is from and the second is to.
        val done = open(ClientTask(clientStatus = TaskStatus.DONE.name, content = "c", timings = timing))
        assertTrue(done.shown(R.id.duration) && !done.shown(R.id.singleDay))
        assertEquals(
            listOf(DateTimeHelper.dateToString(day1), DateTimeHelper.timeToString(day1), DateTimeHelper.dateToString(day2), DateTimeHelper.timeToString(day2)),
            listOf(done.text(R.id.etFromDate), done.text(R.id.etFromTime), done.text(R.id.etToDate), done.text(R.id.etToTime)))
        // No dataUploaded is given, so the folder block is hidden.
        assertFalse(done.shown(R.id.DateUploaded))
        assertEquals("Done", done.text(R.id.tvStatus))
        assertFalse(done.shown(R.id.btnDelete) || done.shown(R.id.btnNotifyAdmin))
        // Opening a second task moves id to it, and its status label is checked.
        assertEquals("In Progress", open(ClientTask(clientStatus = TaskStatus.IN_PROGRESS.name, content = "c")).text(R.id.tvStatus))
    }

    @Test
    fun starSavesFavourite() {
        signedInClientAdmin()
        val a = open(ClientTask(clientStatus = TaskStatus.IN_PROGRESS.name, content = "c"))
        a.findViewById<View>(R.id.btnFavourite).performClick()
        idle()
        assertTrue(stored().toObject(ClientTask::class.java)!!.isFavourite)
    }

    @Test
    fun notifyAdminSetsInProgressAndNotifiesEveryAdmin() {
        signedInClientAdmin()
        val admin2 = addUser("shop2", UserType.ADMIN)
        val a = open(ClientTask(clientStatus = TaskStatus.DRAFT.name, content = "c", title = "Logo"))
        a.findViewById<View>(R.id.btnNotifyAdmin).performClick()
        // The button asks first. The status change and notifications must follow only after
        // confirm.
        confirm()
        idle()
        assertEquals(TaskStatus.IN_PROGRESS.name, stored().toObject(ClientTask::class.java)!!.clientStatus)
        assertOnlyAdminsNotified(NotificationType.NEW_TASK_CREATED, id, admin2)
        // The status label updates on the open screen.
        assertEquals("In Progress", a.text(R.id.tvStatus))
        renameClient()
        // The check is repeated after renameClient, so the notifications must stay as written.
        assertOnlyAdminsNotified(NotificationType.NEW_TASK_CREATED, id, admin2)
    }

    @Test
    fun deleteConfirmedRemovesTheTaskAndCloses() {
        signedInClientAdmin()
        val a = open(ClientTask(clientStatus = TaskStatus.IN_PROGRESS.name, content = "c"))
        a.findViewById<View>(R.id.btnDelete).performClick()
        confirm()
        idle()
        // The document is removed rather than flagged, and the screen closes.
        assertFalse(stored().exists())
        assertTrue(a.isFinishing)
    }
}
