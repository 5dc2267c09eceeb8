package com.bravolin.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.bravolin.app.data.AppRepository
import com.bravolin.app.data.firebase.FirestorePaths
import com.bravolin.app.data.models.Client
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.DataAndTime
import com.bravolin.app.data.models.DataUploaded
import com.bravolin.app.data.models.NotificationType
import com.bravolin.app.data.models.TaskStatus
import com.bravolin.app.data.models.Timing
import com.bravolin.app.data.models.TimingType
import com.bravolin.app.data.models.UserType
import com.bravolin.app.ui.navigation.tasks.EditTaskActivity
import com.bravolin.app.utils.DateTimeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.Date

class EditTaskActivityTest : AppTest() {

    private val from = Date(1_900_000_000_000)
    private val to = Date(1_900_300_000_000)
    private lateinit var id: String
    private lateinit var a: EditTaskActivity

    private fun open() {
        AppRepository.client = Client(designSizes = mutableListOf("A4", "Story"))
        val task = ClientTask(clientId = clientId, taskNumber = 7, clientStatus = TaskStatus.IN_PROGRESS.name, title = "Logo",
            content = "Round logo", notes = "Blue", designSizes = mutableListOf("A4"),
            timings = Timing(true, TimingType.DURATION.name, listOf(DataAndTime(from, from), DataAndTime(to, to))),
            dataUploaded = DataUploaded(true, "brand"))
        id = addTask(task)
        task.id = id
        a = Robolectric.buildActivity(EditTaskActivity::class.java, EditTaskActivity.getStartIntent(RuntimeEnvironment.getApplication(), task)).setup().get()
        idle()
    }

    private fun text(id: Int) = a.findViewById<EditText>(id).text.toString()
    private fun checked(id: Int) = a.findViewById<CompoundButton>(id).isChecked
    private fun size(index: Int) = a.findViewById<RecyclerView>(R.id.rvDesignSizes).getChildAt(index).findViewById<CheckBox>(R.id.cbIsDesignSizeSelected)
    private fun stored() = db.collection(FirestorePaths.tasksPath).document(id).get().result.toObject(ClientTask::class.java)!!
    @Test
    fun formOpensFilledAndSaveWritesTheTaskAndNotifiesEveryAdmin() {
        signedInClientAdmin()
        open()
        val admin2 = addUser("shop2", UserType.ADMIN)
        assertEquals(listOf("Logo", "Round logo", "Blue", "brand"), listOf(text(R.id.etTitle), text(R.id.etContent), text(R.id.etNotes), text(R.id.etFolderName)))
        assertTrue(size(0).isChecked && !size(1).isChecked)
        assertTrue(checked(R.id.swDateAndTime) && checked(R.id.rbDuration) && checked(R.id.swDataUploaded))
        assertEquals(listOf(DateTimeHelper.dateToString(from), DateTimeHelper.timeToString(from), DateTimeHelper.dateToString(to), DateTimeHelper.timeToString(to)),
            listOf(text(R.id.etFromDate), text(R.id.etFromTime), text(R.id.etToDate), text(R.id.etToTime)))

        a.findViewById<EditText>(R.id.etTitle).setText("Logo v2")
        a.findViewById<View>(R.id.btnCreateTask).performClick()
        idle()
        val task = stored()
        assertEquals(listOf("Logo v2", "Round logo", TaskStatus.IN_PROGRESS.name, clientId), listOf(task.title, task.content, task.clientStatus, task.clientId))
        assertEquals(7, task.taskNumber)
        assertEquals(listOf(from, to), task.timings.details.map { it.date })
        assertEquals("brand", task.dataUploaded.folderName)
        assertOnlyAdminsNotified(NotificationType.TASK_EDITED, id, admin2)
        assertTrue(a.isFinishing)
        renameClient()
        assertOnlyAdminsNotified(NotificationType.TASK_EDITED, id, admin2)
    }

    @Test
    fun backAsksOnlyWhenAFieldDiffers() {
        signedInClientAdmin()
        open()
        size(1).performClick()
        a.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(a.isFinishing)

        ShadowDialog.reset()
        open()
        a.onBackPressed()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(a.isFinishing)
    }
}
