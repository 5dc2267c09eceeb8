/*
 * Builds the home screen from the tasks and client held by AppRepository. It counts this month's
 * tasks and how many are done, and shows the done share as a percentage and as degrees on a wheel.
 * setUpStatistics also collects favourite tasks into a FavouritesFragment dialog, which two
 * buttons open; picking a task closes the dialog and starts NewTaskActivity with that task. While
 * resumed, the fragment observes tasks and the client, and each update reruns setUpStatistics. The
 * menu opens another app by package name or shows notifications.
 */
package com.bravolin.app.ui.navigation.home

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bravolin.app.R
import com.bravolin.app.data.AppRepository
import com.bravolin.app.data.ClientObserver
import com.bravolin.app.data.TasksObserver
import com.bravolin.app.data.models.Client
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.TaskStatus
import com.bravolin.app.data.preference.PreferenceHelper
import com.bravolin.app.ui.main.MainActivity
import com.bravolin.app.ui.navigation.tasks.NewTaskActivity
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_nav_home.*
import org.koin.android.ext.android.inject

class NavHomeFragment : Fragment(), TasksObserver, ClientObserver {

    private val preferenceHelper: PreferenceHelper by inject()
    private var favouritesFragment: FavouritesFragment? = null
    /**
     * The callback reads favouritesFragment when it is called, so it dismisses whichever dialog
     * the latest setUpStatistics built.
     */
    private var favouritesCallback: FavouritesFragment.Callback =
        object : FavouritesFragment.Callback {
            override fun onTaskSelected(selectedTask: ClientTask) {
                favouritesFragment?.dismiss()
                context?.let { safeContext ->
                    startActivity(NewTaskActivity.getStartIntent(safeContext, selectedTask, 1))
                }

            }

        }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_nav_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs once here and again on every observer callback; it also creates the favourites
        // dialog that the buttons show later.
        setUpStatistics()
        setUpIntroSection()
        setUpCreateFromFavourite()
        setUpFloatingActionMenu()
        setUpLogoutButton()
        // Without this call onCreateOptionsMenu is never invoked and the messenger and
        // notifications items do not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_home, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.messenger -> {
            // The result of openApp is ignored, so the item counts as handled even when the app
            // cannot be launched; only a null context falls through to super.
            context?.let { safeContext ->
                safeContext.openApp("com.bravolin.messanger")
                true
            } ?: super.onOptionsItemSelected(item)
        }
        R.id.notifications -> {
            openNotifications()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }


    private fun openNotifications() {
        startActivity(Intent(context, NotificationsActivity::class.java))
    }


    override fun onResume() {
        super.onResume()
        // onResume does not reload the counts itself; they are rebuilt only in onViewCreated or on
        // the next callback received while registered.
        AppRepository.registerTasksObserver(this)
        AppRepository.registerClientObserver(this)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here stops the repository from calling back into this fragment once it
        // leaves the foreground.
        AppRepository.unRegisterTasksObserver(this)
        AppRepository.unRegisterClientObserver(this)
    }

    private fun setUpStatistics() {
        val tasks: List<ClientTask> = AppRepository.tasks
        var allTasksCount = 0
        var completedTasksCount = 0
        val favTasks = mutableListOf<ClientTask>()
        for (task in tasks) {
            // Only tasks in the current month count toward the totals, but favourites are gathered
            // from every month.
            if (task.isCurrentMonth()) {
                allTasksCount++
                if (task.clientStatus == TaskStatus.DONE.name) {
                    completedTasksCount++
                }
            }

            //Get Favorite Tasks
            if (task.isFavourite) {
                favTasks.add(task)
            }

        }
        tvAllTasksCount.text = allTasksCount.toString()
        tvCompletedTasksCount.text = completedTasksCount.toString()
        // This guard avoids a division by zero when there are no tasks this month.
        if (allTasksCount == 0) {
            tvDesignsPercentage.text = "0%"
            pwDesigns.percentage = 0
        } else {
            // Integer division truncates; with 2 of 3 tasks done this gives 200/3 = 66 percent and
            // 720/3 = 240 degrees on the wheel.
            val designsPercentage = completedTasksCount * 100 / allTasksCount
            val designsDegrees = completedTasksCount * 360 / allTasksCount
            tvDesignsPercentage.text = "$designsPercentage%"
            pwDesigns.percentage = designsDegrees
        }

        // A new dialog replaces the old reference on each refresh, so it holds the favourites as
        // they were at this call.
        favouritesFragment = FavouritesFragment(favTasks, favouritesCallback)

        val client = AppRepository.client
        // With no client loaded, the photo comes from preferences and both counters show zero.
        if (client != null) {
            Picasso.get().load(client.photoUrl).into(ivImage)
            tvAnimationsPercentage.text = client.numberOfAnimations.toString()
            tvVideosPercentage.text = client.numberOfVideos.toString()
        } else {
            // Load with Picasso
            Picasso.get().load(preferenceHelper.getCurrentPhotoUrl()).into(ivImage)
            tvAnimationsPercentage.text = "0"
            tvVideosPercentage.text = "0"
        }
    }

    private fun setUpIntroSection() {
        tvName.text = preferenceHelper.getCurrentUserFullName()
        tvEmail.text = preferenceHelper.getCurrentUserEmail()
    }

    private fun setUpCreateFromFavourite() {

        btnCreateFromFavourites.setOnClickListener {
            activity?.let {
                // Both this button and the new-booking action show the same favourites dialog
                // under the tag "Fav".
                favouritesFragment?.show(it.supportFragmentManager, "Fav")
            }
        }
        btnTasks.setOnClickListener {
            (activity as? MainActivity)?.openTasks()
        }
    }

    private fun setUpFloatingActionMenu() {
        fab.setClosedOnTouchOutside(true)

        fab.setOnMenuButtonClickListener {
            fab.toggle(true)
        }
        btnNavigateToNewBooking.setOnClickListener {
            // The menu is closed before acting so it is not left open when returning to this
            // screen.
            fab.toggle(true)
            activity?.let {
                favouritesFragment?.show(it.supportFragmentManager, "Fav")
            }
        }
        btnNavigateToNewTask.setOnClickListener {
            fab.toggle(true)
            context?.let { safeContext ->
                startActivity(NewTaskActivity.getStartIntent(safeContext, 1))
            }
        }
    }

    private fun setUpLogoutButton() {
        btnLogout.setOnClickListener {
            showLogout()
        }
    }


    private fun showLogout() {
        // Yes calls logout on MainActivity; No only dismisses the dialog.
        AlertDialog.Builder(activity)
            .setMessage("Are you sure you want to logout your account?")
            .setPositiveButton("Yes") { _, _ ->
                (activity as MainActivity).logout()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    // ------------------------------------ Observers ------------------------------------
    override fun tasksUpdated(tasks: List<ClientTask>) {
        // Both callbacks ignore their argument and reread AppRepository through setUpStatistics.
        setUpStatistics()
    }

    override fun clientUpdated(client: Client) {
        setUpStatistics()
    }

    /**
     * Returns false when the package has no launch intent or when starting it throws
     * ActivityNotFoundException; otherwise it starts the launcher activity and returns true.
     */
    private fun Context.openApp(packageName: String): Boolean {
        return try {
            val intent =
                packageManager.getLaunchIntentForPackage(packageName)
                    ?: return false
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            this.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

}
