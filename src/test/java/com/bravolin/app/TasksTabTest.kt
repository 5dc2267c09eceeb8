/*
 * Robolectric tests for the tasks tab of MainActivity. Each test seeds tasks through addTask, and
 * openTasksTab then builds the activity and selects the tasks item of the bottom navigation. page
 * and titles read the rows of the ViewPager's pages: page 0 holds the tasks that are not done and
 * page 1 the done ones, as the assertions show. openTasksTab sets main and controller, so it has
 * to run before page, titles or filter.
 */
package com.bravolin.app

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bravolin.app.data.firebase.FirestorePaths
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.TaskStatus
import com.bravolin.app.data.models.TaskStatus.DONE
import com.bravolin.app.data.models.TaskStatus.DRAFT
import com.bravolin.app.data.models.TaskStatus.IN_PROGRESS
import com.bravolin.app.ui.main.MainActivity
import com.bravolin.app.ui.navigation.tasks.EditTaskActivity
import com.bravolin.app.ui.navigation.tasks.TaskDetailsActivity
import com.bravolin.app.ui.navigation.tasks.TasksFragmentAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Date

/**
 * A very tall screen lets every seeded row be laid out. titles reads only the RecyclerView's
 * attached children, so rows outside the viewport would be missing from its list.
 */
@Config(qualifiers = "h2000dp")
class TasksTabTest : AppTest() {

    private lateinit var main: MainActivity
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * The day is set to 1 before moving back, so the result is always the first of a month, and
     * its minutes and seconds keep the current time. For example, monthsAgo = 1 and hour = 10
     * gives the first of last month at 10 o'clock.
     */
    private fun monthStart(monthsAgo: Int, hour: Int = 9) = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -monthsAgo); set(Calendar.HOUR_OF_DAY, hour)
    }

    /**
     * Returns what addTask returns, which the tests compare with the id of the task passed to the
     * started activities.
     */
    private fun task(title: String, status: TaskStatus, date: Date = monthStart(0).time) =
        addTask(ClientTask(clientId = clientId, clientStatus = status.name, title = title, content = "c", creationDate = date))

    private fun openTasksTab() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        idle()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_tasks
        idle()
    }

    private fun page(index: Int): RecyclerView {
        // The nav host's primary navigation fragment is taken as the tasks tab, and each !! throws
        // if the tab is not open yet.
        val tab = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
        val pager = tab.requireView().findViewById<ViewPager>(R.id.pager)
        return (pager.adapter as TasksFragmentAdapter).getItem(index).requireView().findViewById(R.id.rvTasks)
    }

    private fun titles(index: Int) = page(index).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() } }

    private fun filter(button: Int, month: Calendar? = null) {
        shadowOf(main).clickMenuItem(R.id.filter)
        idle()
        val view = (main.supportFragmentManager.findFragmentByTag("Filter") as DialogFragment).requireView()
        month?.let {
            // The month spinner position is Calendar.MONTH, which counts January as 0.
            view.findViewById<Spinner>(R.id.spMonth).setSelection(it.get(Calendar.MONTH))
            val years = view.findViewById<Spinner>(R.id.spYear)
            // The year spinner is taken to end with the current year. For a month one year back in
            // a five-item spinner, the position is 5 - 1 - 1 = 3.
            years.setSelection(years.count - 1 - (Calendar.getInstance().get(Calendar.YEAR) - it.get(Calendar.YEAR)))
        }
        view.findViewById<Button>(button).performClick()
        idle()
    }

    private fun seedMonths() {
        signedInClientAdmin()
        // All of this month's tasks fall on day 1, so only the hours set their order: draft at 11,
        // new at 10 and old at 9, which is the order the first test expects.
        task("old", IN_PROGRESS, monthStart(0, 9).time)
        task("draft", DRAFT, monthStart(0, 11).time)
        task("new", IN_PROGRESS, monthStart(0, 10).time)
        task("done", DONE)
        task("last month", IN_PROGRESS, monthStart(1).time)
        task("done last month", DONE, monthStart(1).time)
        openTasksTab()
    }

    @Test
    fun pagesListThisMonthsTasksNewestFirst() {
        seedMonths()
        assertEquals(listOf("draft", "new", "old"), titles(0))
        assertEquals(listOf("done"), titles(1))
    }

    @Test
    fun filterShowsTheChosenMonthOrEveryTask() {
        seedMonths()
        filter(R.id.btnApplyFilter, monthStart(1))
        assertEquals(listOf("last month"), titles(0))
        assertEquals(listOf("done last month"), titles(1))

        filter(R.id.btnNoFilter)
        assertEquals(listOf("draft", "new", "old", "last month"), titles(0))
        assertEquals(listOf("done", "done last month"), titles(1))
    }

    @Test
    fun pagesKeepTheirStatusAndTakeFiltersAfterRecreation() {
        seedMonths()
        shadowOf(main).clickMenuItem(R.id.filter)
        idle()
        // Recreating while the filter dialog is showing checks that the dialog is not restored and
        // that the pages still split by status. controller.get() then returns the new activity.
        controller.recreate()
        main = controller.get()
        idle()
        assertNull(main.supportFragmentManager.findFragmentByTag("Filter"))
        assertEquals(listOf("draft", "new", "old"), titles(0))
        assertEquals(listOf("done"), titles(1))
        filter(R.id.btnNoFilter)
        assertEquals(listOf("draft", "new", "old", "last month"), titles(0))
    }

    @Test
    fun rowOpensDetailsAndEdit() {
        signedInClientAdmin()
        val id = task("logo", IN_PROGRESS)
        openTasksTab()
        val row = page(0).getChildAt(0)
        row.performClick()
        // nextStartedActivity hands out started intents one by one, so the details intent is read
        // before the edit button is clicked.
        val details = shadowOf(main).nextStartedActivity
        assertEquals(TaskDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(id, details.getParcelableExtra<ClientTask>(TaskDetailsActivity.EXTRA_TASK)!!.id)
        row.findViewById<View>(R.id.btnEditTask).performClick()
        val edit = shadowOf(main).nextStartedActivity
        assertEquals(EditTaskActivity::class.java.name, edit.component!!.className)
        assertEquals(id, edit.getParcelableExtra<ClientTask>(EditTaskActivity.EXTRA_TASK)!!.id)
    }

    @Test
    fun deleteAsksThenRemovesTheTaskButDoneRowsHaveNoDelete() {
        signedInClientAdmin()
        val id = task("logo", IN_PROGRESS)
        task("done", DONE)
        openTasksTab()
        assertEquals(View.GONE, page(1).getChildAt(0).findViewById<View>(R.id.btnDeleteTask).visibility)

        // The delete click only shows a dialog, and the task goes only once its positive button is
        // clicked.
        page(0).getChildAt(0).findViewById<View>(R.id.btnDeleteTask).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // result is read at once, which works because the store used here returns finished tasks.
        assertFalse(db.collection(FirestorePaths.tasksPath).document(id).get().result.exists())
        assertEquals(emptyList<String>(), titles(0))
    }
}
