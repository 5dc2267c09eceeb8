/*
 * Runs the main screen: a bottom navigation bar tied to the nav host, plus Firestore listeners
 * that keep AppRepository's task list and client current and log the user out when the account is
 * deleted or deactivated. onCreate wires up navigation, passes the launch intent through
 * onNewIntent and watches the user document. Each onResume swaps in fresh task and client snapshot
 * listeners, kept in listeners until onDestroy removes them. Logout clears the repository
 * observers, asks MessagingTokenHelper to remove the messaging token, and returns to the splash
 * screen only once doneTokenRemoval is called back.
 */
package com.bravolin.app.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import com.bravolin.app.R
import com.bravolin.app.data.AppRepository
import com.bravolin.app.data.firebase.FirebaseHelper
import com.bravolin.app.data.models.Client
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.User
import com.bravolin.app.data.preference.PreferenceHelper
import com.bravolin.app.service.MessagingTokenHelper
import com.bravolin.app.ui.general.splash.SplashActivity
import com.bravolin.app.ui.navigation.tasks.TaskDetailsActivity
import org.koin.android.ext.android.inject

class MainActivity : AppCompatActivity(), MessagingTokenHelper.TokenRemovalListener {

    private val preferenceHelper: PreferenceHelper by inject()
    private val firebaseHelper: FirebaseHelper by inject()
    /**
     * Holds the task and client snapshot registrations, which loadAllNeededData clears and
     * refills; the user-document listener from onCreate is not stored here.
     */
    private val listeners = mutableListOf<ListenerRegistration>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.navigation_tasks, R.id.navigation_bookings,
                R.id.navigation_home, R.id.navigation_messages, R.id.navigation_profile
            )
        )
            .setDrawerLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
        // Sends the launch intent down the same path as later intents, so notification and task
        // extras also work on a cold start; the same call attaches the FAB click handler.
        onNewIntent(intent)

        firebaseHelper.run {
            getUserInfo(FirebaseAuth.getInstance().currentUser?.uid!!)
                .addSnapshotListener { value, _ ->
                    value?.let {
                        val user = value.toObject(User::class.java)
                        // Only an explicit deleted flag triggers logout; a missing document or a
                        // null mapping result does nothing.
                        if (user?.isDeleted == true) {
                            logout()
                        }
                    }
                }
        }
        // The overlay starts fully transparent; showDialog raises it to 0.7 alpha behind the hold
        // dialog.
        showOverlay(false)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        //updating notification
        intent?.getStringExtra("EXTRA_NOTIFICATION_ID")
            ?.let {
                firebaseHelper.updateNotificationToSeen(it)
            }

        intent?.getStringExtra("EXTRA_TASK_ID")
            ?.let { taskId ->
                firebaseHelper.getTaskById(taskId).addOnSuccessListener {
                    val task = it.toObject(ClientTask::class.java)!!
                    //adding the task id manually from the intent extra
                    task.id = taskId
                    // Selects the Tasks tab beneath the details screen, so going back from the
                    // details lands on the task list.
                    setTasksSelected()
                    val taskDetails = TaskDetailsActivity.getStartIntent(applicationContext, task)
                    startActivity(taskDetails)
                }
            }

        // Runs on every new intent, and each run replaces the previous click listener, so the FAB
        // keeps only one handler.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            findNavController(R.id.nav_host_fragment).navigate(R.id.navigation_home)
        }
    }

    /**
     * Navigates straight to the tasks destination; setTasksSelected changes the bottom bar's
     * selected item instead.
     */
    fun openTasks() {
        findNavController(R.id.nav_host_fragment).navigate(R.id.navigation_tasks)
    }

    /**
     * Listeners are added on every resume, in place of the previous resume's, and stay while the
     * app's other screens are in front; they are removed when the activity is destroyed.
     */
    override fun onResume() {
        super.onResume()
        loadAllNeededData()
    }

    override fun onDestroy() {
        super.onDestroy()
        listeners.forEach { it.remove() }
    }

    private fun loadAllNeededData() {
        // Without removing the old listeners first, each resume would stack another pair and the
        // repository observers would be notified several times per change.
        listeners.forEach { it.remove() }
        listeners.clear()
        loadAllTasks()
        loadClientInfo()
    }

    private fun loadAllTasks() {
        listeners += firebaseHelper.getClientTasks()
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // On error the update is dropped, so AppRepository keeps its last task list.
                    return@addSnapshotListener
                }
                snapshot?.let { handleTasksReceived(it) }
            }

    }

    private fun handleTasksReceived(querySnapshot: QuerySnapshot) {
        val tasksList = mutableListOf<ClientTask>()
        // The whole list is rebuilt from each snapshot, with each task's id taken from its
        // document; for example, a snapshot of three documents replaces AppRepository.tasks with a
        // new three-item list.
        querySnapshot.forEach {
            val task = it.toObject(ClientTask::class.java)
            task.id = it.id
            tasksList.add(task)
        }
        AppRepository.tasks = tasksList
        AppRepository.notifyTaskObservers()
    }

    private fun loadClientInfo() {
        firebaseHelper.run {
            listeners += getClient().addSnapshotListener { snapshot, error ->
                if (error != null) {
                    return@addSnapshotListener
                }
                snapshot?.let {
                    handleClientReceived(it)

                }
            }
        }

    }

    fun logout() {
        AppRepository.removeAllObservers()
        // Logout finishes in doneTokenRemoval once the messaging token is dealt with; if token
        // retrieval fails, the activity stays open.
        firebaseHelper.retrieveCurrentInstanceToken().addOnSuccessListener {
            MessagingTokenHelper.handleDeleteToken(
                it.token, this@MainActivity
            )
        }

    }

    private fun showOverlay(show: Boolean) {
        findViewById<View>(R.id.overlay).alpha = if (show) 0.7f else 0f
    }

    fun setTasksSelected() {
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        navView.selectedItemId = R.id.navigation_tasks
    }

    //check if user is activated or not
    private fun handleClientReceived(documentSnapshot: DocumentSnapshot) {
        // An inactive flag from this snapshot is checked again with a server read before logging
        // out, while the snapshot's own client is still handled below. For example, with isActive
        // false and onHold false, the server read starts and the local client is published; if the
        // server then also says inactive, the user is logged out; if it says active and on hold,
        // the dialog appears; otherwise the server's client replaces the local one.
        val client = documentSnapshot.toObject(Client::class.java)
        if (client != null) {
            if (!client.isActive) {
                firebaseHelper.getClient()
                    .get(Source.SERVER).addOnSuccessListener {
                        val serverClient = it.toObject(Client::class.java)
                        if (serverClient != null) {
                            if (!serverClient.isActive) {
                                logout()
                            } else {
                                if (serverClient.onHold) {
                                    showDialog(serverClient.holdMessage)
                                } else {
                                    AppRepository.client = serverClient
                                    AppRepository.notifyClientObservers()
                                }
                            }
                        }
                    }
            }
            if (client.onHold) {
                showDialog(client.holdMessage)
                return
            }
        }
        // A null client, from a missing document, also reaches this line, so observers are
        // notified with null.
        AppRepository.client = client
        AppRepository.notifyClientObservers()

    }

    private fun showDialog(message: String?) {
        // One hold dialog at a time: it can't be dismissed, so a later event adds nothing.
        if (supportFragmentManager.findFragmentByTag("dialog") != null) return
        showOverlay(true)
        val inActiveDialog = InActiveDialog.newInstance(message)
        inActiveDialog.isCancelable = false
        // showNow commits at once, so the tag lookup above finds this dialog on the very next
        // call.
        inActiveDialog.showNow(supportFragmentManager, "dialog")
    }

    override fun doneTokenRemoval() {
        // Called by MessagingTokenHelper after the token is handled; finishing the activity
        // removes this screen from the back stack, so the splash screen stands alone.
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

}
