/*
 * Seeds a client with two design sizes plus animation and video allowances, a client admin sara, a
 * shop admin, and four numbered tasks, three done and one in progress. It then walks through the
 * splash, the sign-in form and the main screen. Each next screen is built from the class name in
 * the previous activity's started intent, so the run follows whatever the app routes to.
 */
package com.bravolin.app

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.bravolin.app.data.firebase.FirestorePaths
import com.bravolin.app.data.models.Client
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.TaskStatus
import com.bravolin.app.data.models.UserType
import com.bravolin.app.ui.general.splash.SplashActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host: fills the stand-in backend as the shop's admin side would, launches
 * the splash, signs in through the form and prints what the home screen shows.
 * Run: mvn -B test -Dtest=StartApp
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        val clientId = addClient(
            Client(clientName = "Acme Coffee", photoUrl = PHOTO, designSizes = mutableListOf("A4 poster", "Instagram story"),
                numberOfAnimations = 3, numberOfVideos = 1)
        )
        val adminId = addUser("sara", UserType.CLIENT_ADMIN, clientId)
        db.collection(FirestorePaths.usersPath).document(adminId).update(mapOf("name" to "Sara Haddad", "email" to "sara@acme.test"))
        addUser("shop", UserType.ADMIN)
        // withIndex is zero-based, so the tasks are numbered 1 to 4 and named Design 1 to Design
        // 4.
        for ((number, status) in listOf(TaskStatus.DONE, TaskStatus.DONE, TaskStatus.DONE, TaskStatus.IN_PROGRESS).withIndex()) {
            addTask(ClientTask(clientId = clientId, taskNumber = number + 1, clientStatus = status.name, content = "Design ${number + 1}", designSizes = mutableListOf("A4 poster")))
        }

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(1)
        // Class.forName on the started component's name, cast to an Activity class, lets
        // Robolectric build whichever screen the splash chose.
        val signIn = Robolectric.buildActivity(Class.forName(shadowOf(splash).nextStartedActivity.component!!.className) as Class<android.app.Activity>).setup().get()
        println("Screen: ${signIn.javaClass.simpleName}; signing in as sara")
        signIn.findViewById<EditText>(R.id.etUsername).setText("sara")
        signIn.findViewById<EditText>(R.id.etPassword).setText("secret")
        signIn.findViewById<Button>(R.id.btnSignIn).performClick()
        idle()
        val main = Robolectric.buildActivity(Class.forName(shadowOf(signIn).nextStartedActivity.component!!.className) as Class<android.app.Activity>).setup().get()
        idle()
        // A local helper that reads a TextView on the main screen by id.
        fun text(id: Int) = main.findViewById<TextView>(id).text
        println("Screen: ${main.javaClass.simpleName}, home tab")
        println("Name: ${text(R.id.tvName)}")
        println("Email: ${text(R.id.tvEmail)}")
        // The counts and percentages are printed as the home tab shows them for the four seeded
        // tasks.
        println("Tasks this month: ${text(R.id.tvAllTasksCount)}, done: ${text(R.id.tvCompletedTasksCount)} (${text(R.id.tvDesignsPercentage)})")
        println("Animations: ${text(R.id.tvAnimationsPercentage)}, videos: ${text(R.id.tvVideosPercentage)}")
    }
}
