/*
 * Drives MainActivity under Robolectric: its bottom navigation and fab, how its backend updates
 * follow the activity lifecycle, and the hold dialog for a client marked on hold. launch builds
 * the activity with setup and calls idle before returning it.
 */
package com.bravolin.app

import android.app.AlertDialog
import android.widget.TextView
import androidx.navigation.findNavController
import com.bravolin.app.data.AppRepository
import com.bravolin.app.data.TasksObserver
import com.bravolin.app.data.firebase.FirestorePaths
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.ui.main.InActiveDialog
import com.bravolin.app.ui.main.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    @Test
    fun bottomNavigationSwitchesTabsAndFabOpensHome() {
        signedInClientAdmin()
        val main = launch()
        val nav = main.findNavController(R.id.nav_host_fragment)
        assertEquals(R.id.navigation_home, nav.currentDestination!!.id)
        // The list returns to home in the middle, so the test covers moving back to the start tab,
        // not only moving away from it.
        for (tab in listOf(R.id.navigation_tasks, R.id.navigation_bookings, R.id.navigation_home, R.id.navigation_messages, R.id.navigation_profile)) {
            main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = tab
            idle()
            assertEquals(tab, nav.currentDestination!!.id)
        }
        // The fab is pressed while profile, the last tab visited, is selected, so landing on home
        // shows that the fab navigates there.
        main.findViewById<android.view.View>(R.id.fab).performClick()
        idle()
        assertEquals(R.id.navigation_home, nav.currentDestination!!.id)
    }

    @Test
    fun backendUpdatesArriveOnceAfterEachResumeAndStopAtDestroy() {
        signedInClientAdmin()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Two extra pause/resume cycles. If each resume kept an extra listener, one new task would
        // give more than one update.
        repeat(2) { controller.pause().resume() }
        idle()
        var updates = 0
        // The observer is registered after the resumes, so it counts only the update from the next
        // write.
        AppRepository.registerTasksObserver(object : TasksObserver {
            override fun tasksUpdated(tasks: List<ClientTask>) { updates++ }
        })
        addTask(ClientTask(clientId = clientId, content = "c"))
        idle()
        assertEquals(1, updates)
        // After destroy, a second task must leave the count at 1, so updates have stopped.
        controller.pause().stop().destroy()
        addTask(ClientTask(clientId = clientId, content = "c"))
        idle()
        assertEquals(1, updates)
    }

    @Test
    fun clientOnHoldShowsHoldMessageOverOverlay() {
        signedInClientAdmin()
        // The hold flag and message are written before launch, so the dialog must reflect the
        // state at startup.
        db.collection(FirestorePaths.clientsPath).document(clientId).update(mapOf("on_hold" to true, "hold_message" to "Invoice overdue"))
        val main = launch()
        val dialog = (main.supportFragmentManager.findFragmentByTag("dialog") as InActiveDialog).dialog as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Invoice overdue", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // The overlay behind the dialog is dimmed to alpha 0.7. The 0.001 tolerance absorbs float
        // rounding.
        assertEquals(0.7f, main.findViewById<android.view.View>(R.id.overlay).alpha, 0.001f)
    }
}
