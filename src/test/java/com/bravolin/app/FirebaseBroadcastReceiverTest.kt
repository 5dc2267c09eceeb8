package com.bravolin.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.bravolin.app.data.firebase.FirestorePaths
import com.bravolin.app.data.models.ClientTask
import com.bravolin.app.data.models.Notification
import com.bravolin.app.data.models.TaskStatus
import com.bravolin.app.data.models.UserType
import com.bravolin.app.ui.main.MainActivity
import com.bravolin.app.ui.navigation.tasks.TaskDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

class FirebaseBroadcastReceiverTest : AppTest() {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun posted() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun push(vararg extras: Pair<String, String>) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        context.sendBroadcast(intent)
        idle()
    }

    @Test
    fun clientUserGetsASystemNotification() {
        signedInClientAdmin()
        push("header" to "Task 4 - Acme", "body" to "Edited by the shop", "type" to "TASK_EDITED")
        val shown = posted().map { shadowOf(it).contentTitle.toString() to shadowOf(it).contentText.toString() }
        assertEquals(listOf("Task 4 - Acme" to "Edited by the shop"), shown)
    }

    @Test
    fun eachNotificationOpensWithItsOwnExtras() {
        signedInClientAdmin()
        push("header" to "Task 1 - Acme", "body" to "b", "type" to "TASK_EDITED")
        push("header" to "Task 2 - Acme", "body" to "b", "type" to "TASK_EDITED")
        for (shown in posted()) {
            val tap = shadowOf(shown.contentIntent).savedIntent
            assertEquals(shadowOf(shown).contentTitle.toString(), tap.getStringExtra("EXTRA_DATA_HEADER"))
        }
    }

    @Test
    fun otherUserTypeGetsNone() {
        signedInClientAdmin()
        prefs.setCurrentUserType(UserType.ADMIN.name)
        push("header" to "h", "body" to "b", "type" to "TASK_EDITED")
        assertTrue(posted().isEmpty())
    }

    @Test
    fun markAsDoneNotificationOpensItsTaskAndMarksItSeen() {
        signedInClientAdmin()
        val taskId = addTask(ClientTask(clientId = clientId, clientStatus = TaskStatus.DONE.name, content = "Logo"))
        val notifications = db.collection(FirestorePaths.usersPath).document(userId).collection("notifications")
        val id = notifications.add(Notification("Done", "Logo", "MARK_TASK_AS_DONE", Date(), false, false, taskId, "")).result.id
        push("header" to "Done", "body" to "Logo", "type" to "MARK_TASK_AS_DONE", "id" to id, "extra" to taskId)

        val tap = shadowOf(posted().single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(id to taskId, tap.getStringExtra("EXTRA_NOTIFICATION_ID") to tap.getStringExtra("EXTRA_TASK_ID"))

        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        idle()
        assertTrue(notifications.document(id).get().result.toObject(Notification::class.java)!!.isSeen)
        val details = shadowOf(main).nextStartedActivity
        assertEquals(TaskDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(taskId, details.getParcelableExtra<ClientTask>(TaskDetailsActivity.EXTRA_TASK)!!.id)
    }
}
