package com.bravolin.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravolin.app.data.firebase.FirestorePaths
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.TaskStatus
import com.bravolin.app.ui.main.MainActivity
import com.bravolin.app.ui.navigation.home.FavouritesFragment
import com.bravolin.app.ui.navigation.tasks.NewTaskActivity
import com.bravolin.app.utils.ProgressWheel
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.android.synthetic.main.activity_new_task.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class HomeTest : AppTest() {

    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.stats() = listOf(
        text(R.id.tvAllTasksCount), text(R.id.tvCompletedTasksCount), text(R.id.tvDesignsPercentage),
        findViewById<ProgressWheel>(R.id.pwDesigns).percentage, text(R.id.tvAnimationsPercentage), text(R.id.tvVideosPercentage)
    )

    private fun task(status: TaskStatus, client: String = clientId, monthsAgo: Int = 0) = addTask(ClientTask(
        clientId = client, clientStatus = status.name, content = "c",
        creationDate = Calendar.getInstance().apply { add(Calendar.MONTH, -monthsAgo) }.time
    ))

    private fun rows(rv: RecyclerView): List<android.view.View> {
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    @Test
    fun homeShowsThisMonthsProgressAndFollowsTheBackend() {
        signedInClientAdmin()
        val client = db.collection(FirestorePaths.clientsPath).document(clientId)
        client.update(mapOf("number_of_animations" to 3, "number_of_videos" to 1))
        repeat(3) { task(TaskStatus.DONE) }
        val open = task(TaskStatus.IN_PROGRESS)
        task(TaskStatus.DONE, monthsAgo = 1)
        task(TaskStatus.IN_PROGRESS, monthsAgo = 12)
        task(TaskStatus.IN_PROGRESS, client = addClient())

        val main = home()
        assertEquals(listOf("4", "3", "75%", 270, "3", "1"), main.stats())
        assertEquals("Name sara", main.text(R.id.tvName))
        assertEquals("sara@shop.test", main.text(R.id.tvEmail))

        db.collection(FirestorePaths.tasksPath).document(open).update(mapOf("client_status" to TaskStatus.DONE.name))
        idle()
        assertEquals(listOf("4", "4", "100%", 360, "3", "1"), main.stats())
        client.update(mapOf("number_of_videos" to 5))
        idle()
        assertEquals("5", main.text(R.id.tvVideosPercentage))
    }

    @Test
    fun noTaskThisMonthShowsZero() {
        signedInClientAdmin()
        task(TaskStatus.DONE, monthsAgo = 1)
        assertEquals(listOf("0", "0", "0%", 0), home().stats().take(4))
    }

    @Test
    fun bothFavouriteButtonsListFavouritesAndPickOneIntoANewTask() {
        signedInClientAdmin()
        addTask(ClientTask(clientId = clientId, clientStatus = TaskStatus.DONE.name, title = "Menu", content = "Spring menu",
            notes = "Green", designSizes = mutableListOf("Story"), isFavourite = true))
        addTask(ClientTask(clientId = clientId, clientStatus = TaskStatus.DONE.name, title = "Flyer", content = "x"))
        val main = home()

        for (button in listOf(R.id.btnCreateFromFavourites, R.id.btnNavigateToNewBooking)) {
            main.findViewById<android.view.View>(button).performClick()
            idle()
            val fav = main.supportFragmentManager.findFragmentByTag("Fav") as FavouritesFragment
            val list = rows(fav.requireView().findViewById(R.id.rvFavourites))
            assertEquals(listOf("Menu"), list.map { it.findViewById<TextView>(R.id.tvTitle).text.toString() })
            list[0].performClick()
            idle()

            val started = shadowOf(main).nextStartedActivity
            val form = Robolectric.buildActivity(NewTaskActivity::class.java, started).setup().get()
            idle()
            assertEquals(listOf("Menu", "Spring menu", "Green"),
                listOf(form.etTitle, form.etContent, form.etNotes).map { it.text.toString() })
            val checked = rows(form.rvDesignSizes).filter { it.findViewById<CheckBox>(R.id.cbIsDesignSizeSelected).isChecked }
            assertEquals(listOf("Story"), checked.map { it.findViewById<TextView>(R.id.tvDesignSizeName).text.toString() })
        }
    }

    @Test
    fun favouritesSheetClosesWhenTheScreenIsRecreated() {
        signedInClientAdmin()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        controller.get().findViewById<android.view.View>(R.id.btnCreateFromFavourites).performClick()
        idle()
        controller.recreate()
        idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("Fav"))
    }

    @Test
    fun messengerItemOpensTheMessengerAppWhenInstalled() {
        signedInClientAdmin()
        val main = home()
        shadowOf(main).clickMenuItem(R.id.messenger)
        assertNull(shadowOf(main).nextStartedActivity)

        val launcher = ComponentName("com.bravolin.messanger", "com.bravolin.messanger.Start")
        shadowOf(main.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        shadowOf(main).clickMenuItem(R.id.messenger)
        assertEquals("com.bravolin.messanger", shadowOf(main).nextStartedActivity.`package`)
    }

    @Test
    fun bookingsMessagesAndProfileTabsShowTheirNames() {
        signedInClientAdmin()
        val main = home()
        val tabs = mapOf(R.id.navigation_bookings to "Bookings", R.id.navigation_messages to "Messages", R.id.navigation_profile to "Profile")
        for ((tab, name) in tabs) {
            main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = tab
            idle()
            assertEquals(name, main.text(R.id.tvScreenName))
        }
    }
}
